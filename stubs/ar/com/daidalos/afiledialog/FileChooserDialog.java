/*
 * Stand-in for aFileDialog's FileChooserDialog (ar.com.daidalos.afiledialog), which no registry
 * here serves. Only the members the application calls: a dialog that lists the folders under the
 * current one, lets the user go up or into a folder, and hands back the chosen folder.
 */
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {
	public interface OnFileSelectedListener {
		void onFileSelected(Dialog source, File file);
		void onFileSelected(Dialog source, File folder, String name);
	}

	private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
	private final TextView tvPath;
	private final ArrayAdapter<String> adapter;
	private File current;
	private boolean folderMode;
	private boolean showOnlySelectable;

	public FileChooserDialog(Context context) {
		this(context, Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public FileChooserDialog(Context context, String folderPath) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		tvPath = new TextView(context);
		layout.addView(tvPath);
		ListView list = new ListView(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				File target = name.equals("..") ? current.getParentFile() : new File(current, name);
				if (target.isDirectory()) {
					load(target);
				} else {
					select(target);
				}
			}
		});
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				select(current);
			}
		});
		layout.addView(ok);
		setContentView(layout);
		load(new File(folderPath));
	}

	public void setFolderMode(boolean folderMode) {
		this.folderMode = folderMode;
		load(current);
	}

	public void setShowOnlySelectable(boolean showOnlySelectable) {
		this.showOnlySelectable = showOnlySelectable;
		load(current);
	}

	public void addListener(OnFileSelectedListener listener) {
		listeners.add(listener);
	}

	/** Shows the content of a folder. */
	public void load(File folder) {
		current = folder;
		tvPath.setText(folder.getAbsolutePath());
		adapter.clear();
		if (folder.getParentFile() != null) adapter.add("..");
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() || !(folderMode && showOnlySelectable)) adapter.add(f.getName());
			}
		}
	}

	private void select(File file) {
		if (folderMode && !file.isDirectory()) return;
		for (OnFileSelectedListener l : listeners) l.onFileSelected(this, file);
	}
}
