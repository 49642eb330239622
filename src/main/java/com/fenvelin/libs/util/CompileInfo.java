/*
 * Lazily creates one shared instance that fixes a build timestamp when it is constructed, and
 * reports the version name, the build date and BuildConfig values. The timestamp is the
 * modification time of the classes.dex entry inside the installed APK at ai.sourceDir; if that
 * cannot be read, the time of construction is used. BuildConfig values are read by reflection from
 * the class BuildConfig in the package named like the application.
 */
package com.fenvelin.libs.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fenvelin.libs.app.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CompileInfo {
  private static CompileInfo compileInfo;
  private long mCompileTimestamp;

  /**
   * The instance is built on the first call and kept for the life of the process, so the timestamp
   * never changes afterwards.
   */
  public static CompileInfo instance() {
    if(compileInfo==null){
        compileInfo=new CompileInfo();
    }
    return compileInfo;
  }

  public static CompileInfo getInstance() {
    return instance();
  }

  private CompileInfo() {
      try {
      ApplicationInfo ai;
        ai = App.getApplication().getPackageManager().getApplicationInfo(App.getApplication().getPackageName(), 0);
        ZipFile zf = new ZipFile(ai.sourceDir);
        // If the entry is missing, ze is null and getTime throws; the catch below then substitutes
        // the current time.
        ZipEntry ze = zf.getEntry("classes.dex");
        long time = ze.getTime();
        mCompileTimestamp = time;
        zf.close();
      } catch (Exception e) {
          mCompileTimestamp = new Date().getTime();
      }
  }

  /**
   * Returns versionName followed by the build date formatted as yyyy.MM.dd in parentheses, with
   * "?.?" used when the package lookup fails.
   */
  public String getCompleteVersionName(){
      String versionString;
      try {
          versionString = App.getApplication().getPackageManager().getPackageInfo(App.getApplication().getPackageName(),0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
          versionString="?.?";
          e.printStackTrace();
      }
      SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd");
      String compileString=sdf.format(getCompileDate());
      return versionString+" ("+compileString+")";
  }

  public Date getCompileDate(){
      return new Date(mCompileTimestamp);
  }

  /**
   * A missing class or field yields null and thus false; a DEBUG field that is not a Boolean would
   * fail the cast.
   */
  public boolean isDebug(){
      Object res=getBuildConfigValue("DEBUG");
      return res==null?false:(Boolean)res;
  }

  /**
   * Returns null on any reflective lookup failure, after printing the trace; the field must be
   * public and static.
   */
  public static Object getBuildConfigValue(String fieldName){
      Object o=null;
      String rootPackage=getRootPackage();
      try {
          Class<?> clazz = Class.forName(rootPackage+".BuildConfig");
          o = clazz.getField(fieldName).get(null);
      } catch (ClassNotFoundException e) {
          e.printStackTrace();
      } catch (NoSuchFieldException e) {
          e.printStackTrace();
      } catch (IllegalAccessException e) {
          e.printStackTrace();
      }
      return o;
  }

  @Deprecated
  public static Object getBuildConfigValue(Context context, String fieldName){
      return getBuildConfigValue(fieldName);
  }

    private static String getRootPackage(){
        return App.getApplication().getPackageName();
    }
}
