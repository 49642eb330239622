/*
 * Runs a step-by-step quick guide of ShowcaseView overlays, with the steps read from the raw
 * quickguides XML resource. Each step has an id, a theme, title and description resource names, an
 * optional view or point target, action buttons and a numeric order. displayQuickGuideIfNeeded
 * reads the last finished order from the "quickGuideMode" preference and shows the step with the
 * next order. Pressing or touching a step saves its order, then either hides the overlay or reuses
 * the same view for the step named by its next button. Cancelling or skipping stores
 * QUICKGUIDE_DISABLED, which stops later guides, and mSCV tracks the overlay currently shown.
 */
package com.fenvelin.libs.showcase;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.util.GLog;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShowCaser {
	private static ShowCaser __instance = null;
	
	private ShowCaser() {
		//Nothing
	}
	
	private static final String TARGETMODE_NONE = "none";
	private static final String TARGETMODE_VIEW = "view";
	private static final String TARGETMODE_POINT = "point";
	private static final String ACTIONBUTTONS_NO_BUTTON = "none";
	private static final String ACTIONBUTTONS_CLOSE_BUTTON = "close";
	private static final String ACTIONBUTTONS_NEXT_BUTTON = "next";
	private static final String ACTIONBUTTONS_SKIP_BUTTON = "skip";
	
	/**
	 * Values stored in "quickGuideMode": -1 turns the guide off, and 0 means no step is finished
	 * yet, so the step with order 1 comes first.
	 */
	public static final int QUICKGUIDE_DISABLED = -1;
	public static final int QUICKGUIDE_RESET = 0;
	
	/**
	 * Values that analyzeXML parses from one step element. target holds a Point in point mode, the
	 * view id name as a String in view mode and null in none mode; actionButtons is "none",
	 * "close" or "next:" followed by a step id.
	 */
	public static class ShowcaseProperties {
		String theme;
		String titleRes;
		String descrRes;
		String targetMode;
		Object target;
		String actionButtons;
		int order;
		boolean mustShowSkipButton;
		
		public String toString() {
			String content = "ShowcaseProperties 0x" + this.hashCode() + "\n";
			content += "    theme: " + theme + "\n";
			content += "    titleRes: " + titleRes + "\n";
			content += "    descrRes: " + descrRes + "\n";
			content += "    targetMode: " + targetMode + "\n";
			content += "    target: " + target + "\n";
			content += "    actionButtons: " + actionButtons + "\n";
			content += "    order: " + order + "\n";
			content += "    mustShowSkipButton: " + mustShowSkipButton + "\n";
			return content;
		}
	}
	
	/**
	 * Creates the single instance on the first call and returns that same one afterwards.
	 */
	public static ShowCaser getInstance() {
		if (__instance == null) {
			__instance = new ShowCaser();
		}
		return __instance;
	}
	
	/**
	 * The overlay shown now; displayShowCase sets it, and it is cleared when a step closes, is
	 * cancelled, or is hidden or skipped through this class.
	 */
	private ShowcaseView mSCV = null;
	
	/**
	 * Parses the whole resource on each call and returns the id of the first step whose order
	 * child equals order, or null when none matches. Any parse or lookup error, such as a step
	 * with no id, no order or a non-numeric order, also gives null. Example: with steps ordered 1,
	 * 2 and 3, order 2 returns the id of the second step.
	 */
	private String findCorrectIdentifier(int order) {
		try {
			InputStream is = FenvelinApplication.getGlobalResources().openRawResource(R.raw.quickguides);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();
			NodeList items = root.getElementsByTagName("step");
			for (int i=0;i<items.getLength();i++){
				Node    current = items.item(i);
				Node    nodeID  = current.getAttributes().getNamedItem("id");
				String  nodeValue = nodeID.getNodeValue();
				Element el = (Element)current;
				String orderString = el.getElementsByTagName("order").item(0).getTextContent();
				int searchingOrder = Integer.parseInt(orderString);
				if (searchingOrder == order) {
					return nodeValue;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Returns null when no step has this id. The id match ignores case, and the loop never stops
	 * early, so the last matching step wins. A missing theme attribute, titleRes, descriptionRes,
	 * order or target type throws an exception to the caller.
	 */
	private ShowcaseProperties analyzeXML(String identifier) throws Exception {
		InputStream is = FenvelinApplication.getGlobalResources().openRawResource(R.raw.quickguides);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom = builder.parse(is);
		Element root = dom.getDocumentElement();
		Node currentItem = null;
		NodeList items = root.getElementsByTagName("step");
		for (int i=0;i<items.getLength();i++){
			Node    current = items.item(i);
			Node    nodeID  = current.getAttributes().getNamedItem("id");
			String  nodeIDValue = nodeID.getNodeValue();
			if (nodeIDValue.equalsIgnoreCase(identifier)) {
				currentItem = current;
			}
		}
		if (currentItem == null) {return null;}
		
		ShowcaseProperties props = new ShowcaseProperties();
		props.theme = currentItem.getAttributes().getNamedItem("theme").getNodeValue();
		Element el = (Element) currentItem;
		props.titleRes = el.getElementsByTagName("titleRes").item(0).getTextContent();
		props.descrRes = el.getElementsByTagName("descriptionRes").item(0).getTextContent();
		if (el.getElementsByTagName("target").getLength() > 0) {
			Node target = el.getElementsByTagName("target").item(0);
			props.targetMode = target.getAttributes().getNamedItem("type").getNodeValue();
			if (props.targetMode.equals(TARGETMODE_POINT)) {
				// A point target is written "x,y" in screen pixels.
				String[] xy = target.getTextContent().split(",");
				// Example: "120, 340" splits into "120" and " 340", which are trimmed and parsed
				// to Point(120, 340).
				props.target = new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			} else
				props.target = (String)target.getTextContent();
		} else {
			props.targetMode = TARGETMODE_NONE;
			props.target = null;
		}
		if (el.getElementsByTagName("actions").getLength() > 0) {
			props.actionButtons = ACTIONBUTTONS_NO_BUTTON;
			Element rootActions = (Element) el.getElementsByTagName("actions").item(0);
			NodeList actions = rootActions.getElementsByTagName("button");
			// Buttons are read in document order, so between next and close the last one wins,
			// while a skip button only sets mustShowSkipButton. Example: a next button whose
			// target is step2 gives "next:step2".
			for (int i=0;i<actions.getLength();i++) {
				Node action = rootActions.getElementsByTagName("button").item(i);
				String actionType = action.getAttributes().getNamedItem("type").getNodeValue();
				if (actionType.equals(ACTIONBUTTONS_NEXT_BUTTON)) {
					String actionTarget = action.getAttributes().getNamedItem("target").getNodeValue();
					props.actionButtons = ACTIONBUTTONS_NEXT_BUTTON + ":" + actionTarget;	
				} else if (actionType.equals(ACTIONBUTTONS_CLOSE_BUTTON)) {
					props.actionButtons = ACTIONBUTTONS_CLOSE_BUTTON;
				} else if (actionType.equals(ACTIONBUTTONS_SKIP_BUTTON)) {
					props.mustShowSkipButton = true;
				}
			}
		} else {
			// An actions element with no next or close button also ends with no button.
			props.actionButtons = ACTIONBUTTONS_NO_BUTTON;
		}
		props.order = Integer.parseInt(el.getElementsByTagName("order").item(0).getTextContent());
		return props;
	}
	
	/**
	 * Checks that the step exists before building an empty overlay. When analyzeXML returns null,
	 * the toString call throws and is caught, so an unknown id or an unreadable step gives null
	 * and nothing is shown. computeShowcaseView fills in the title, text and target later.
	 */
	private ShowcaseView prepareShowCase(Activity act, String identifier) {
		try {
			GLog.v("quickguide", analyzeXML(identifier).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		ShowcaseView.Builder builder = new ShowcaseView.Builder(act);
		builder.setContentTitle("")
				.setContentText("")
				.setStyle(R.style.ShowCaseViewStyleGreen)
				.hideOnTouchOutside();
		ShowcaseView view = builder.build();
		view.setScaleMultiplier((float)0.5);
		return view;
	}
	
	/**
	 * Loads one step into an existing overlay: its listeners, target, texts, button labels and
	 * skip button. It is called again on the same view for each next step. It returns without
	 * changing the view when the step cannot be read.
	 */
	private void computeShowcaseView(final Activity act, final ShowcaseView scv, String identifier) {
		final ShowcaseProperties props;
		try {
			props = analyzeXML(identifier);
			GLog.v("quickguide", props.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Copied into final locals so the listeners below keep this step's action and order.
		final String action = props.actionButtons;
		final int order = props.order;
		scv.setBlocksTouches(true);
		scv.setOnShowcaseEventListener(new OnShowcaseEventListener() {
			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {}
			
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {}
			
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {}
			
			@Override
			public void onShowcaseViewTouch(ShowcaseView showcaseView) {
				// Records this step as finished before acting, so a later
				// displayQuickGuideIfNeeded resumes at order + 1.
				PreferencesManager.getInstance().putIntForPreference("quickGuideMode", order);
				if (action.equals(ACTIONBUTTONS_CLOSE_BUTTON)) {
					scv.hide();
					mSCV = null;
				} else if (action.startsWith(ACTIONBUTTONS_NEXT_BUTTON)) {
					// Example: "next:step2" splits into "next" and "step2", and the same view is
					// filled again with step2.
					String[] splitter = action.split(":");
					computeShowcaseView(act, scv, splitter[1]);
				}
			}
			
			@Override
			public void onShowcaseViewCancel(ShowcaseView showcaseView) {
				// Cancelling stores -1, so displayQuickGuideIfNeeded shows nothing afterwards.
				PreferencesManager.getInstance().putIntForPreference("quickGuideMode", QUICKGUIDE_DISABLED);
				mSCV = null;
			}
		});
		if (props.targetMode.equals(TARGETMODE_VIEW)) {
			// The target text is a view id name, which AndroidUtils.getResID resolves against R.id
			// before the view is looked up in act.
			View v = act.findViewById(AndroidUtils.getResID((String)props.target, R.id.class));
			scv.setTarget(new ViewTarget(v));
		} else if (props.targetMode.equals(TARGETMODE_POINT)) {
			scv.setTarget(new PointTarget((Point)props.target));
		}
		String title = props.titleRes;
		String description = props.descrRes;
		// The XML holds string resource names. A NotFoundException leaves any name not yet
		// resolved as raw text in the title or description. The app name placeholder is replaced
		// only after both lookups succeed, and a failing setting lookup leaves the text unchanged.
		try {
			title = act.getString(AndroidUtils.getStringResId(props.titleRes));
			description = act.getString(AndroidUtils.getStringResId(props.descrRes));
			try {
				description = description.replace("DYNAMIC_APP_NAME", ApplicationSettingsManager.getStringForSetting("app_full_name"));
			} catch (Exception e) {}
		} catch (Resources.NotFoundException nf) {}
		
		scv.setContentTitle(title);
		scv.setContentText(description);
		scv.setStyle(R.style.ShowCaseViewStyleGreen);
		// A close action gets the platform OK label and a next action gets the quickguide next
		// label; other actions set no label here.
		if (action.equals(ACTIONBUTTONS_CLOSE_BUTTON)) {
			scv.setButtonText(FenvelinApplication.getGlobalResources().getString(android.R.string.ok));
		} else if (action.startsWith(ACTIONBUTTONS_NEXT_BUTTON)) {
			scv.setButtonText(FenvelinApplication.getGlobalResources().getString(R.string.quickguide_button_next));
		}
		if (props.mustShowSkipButton) {
			scv.showSkipButton();
		} else {
			scv.hideSkipButton();
		}
		scv.setSkipButtonText(FenvelinApplication.getGlobalResources().getString(R.string.quickguide_button_skip));
		// A button press does what a touch does: it saves this step's order, then hides on close
		// or moves on for next. For "none", only the order is saved.
		scv.overrideButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferencesManager.getInstance().putIntForPreference("quickGuideMode", order);
				if (action.equals(ACTIONBUTTONS_CLOSE_BUTTON)) {
					scv.hide();
					mSCV = null;
				} else if (action.startsWith(ACTIONBUTTONS_NEXT_BUTTON)) {
					String[] splitter = action.split(":");
					computeShowcaseView(act, scv, splitter[1]);
				}
			}
		});
	}
	
	/**
	 * mSCV is set only when prepareShowCase returns a view.
	 */
	public void displayShowCase(Activity act, String identifier) {
		ShowcaseView scv = prepareShowCase(act, identifier);
		if (scv != null) {
			computeShowcaseView(act, scv, identifier);
			mSCV = scv;
		}
	}
	
	/**
	 * Example: with no stored value the mode is 0, so the step with order 1 is looked up, and a
	 * stored 3 leads to order 4. When no step has that order, such as after the last step, nothing
	 * is shown, and a stored -1 skips all of this.
	 */
	public void displayQuickGuideIfNeeded(Activity act) {
		int quickGuideMode = PreferencesManager.getInstance().getIntForPreference("quickGuideMode", QUICKGUIDE_RESET);
		if (quickGuideMode != QUICKGUIDE_DISABLED) {
			quickGuideMode++;
			String ID = findCorrectIdentifier(quickGuideMode);
			if (ID != null) {
				displayShowCase(act, ID);
			}
		}
	}
	
	public boolean isShowcaseShown() {
		return !(mSCV == null);
	}
	
	/**
	 * Does nothing when no overlay is tracked.
	 */
	public void hideCurrentShowcase() {
		if (isShowcaseShown()) {
			mSCV.hide();
			mSCV = null;
		}
	}
	/**
	 * Disables the guide only when an overlay was showing; with none shown, the preference is left
	 * as it is.
	 */
	public void skipShowcase() {
		if (isShowcaseShown()) {
			hideCurrentShowcase();
			PreferencesManager.getInstance().putIntForPreference("quickGuideMode", QUICKGUIDE_DISABLED);
		}
	}
}
