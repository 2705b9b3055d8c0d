package com.prinetec.mercuryscales.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prinetec.mercuryscales.InjectionKt;
import com.prinetec.mercuryscales.R;
import com.prinetec.mercuryscales.data.check.CheckObject;
import com.prinetec.mercuryscales.model.bluetooth.BluetoothData;
import com.prinetec.mercuryscales.view.setting.checkeditor.PrinterMerkuri119F;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * App settings kept in SharedPreferences. Passwords are stored as MD5 hex. The label template is
 * stored once, as its JSON string: checkString hands it to the PC as is, memberCheck reads and
 * writes it as a CheckObject. Devices are stored as JSON of BluetoothData.
 */
public final class Settings {
  private static final String PREFS_NAME = "mercury_settings";

  /** Default admin password (settings and PC access); adminPassword is its MD5 until one is set. */
  public static final String ADMIN_PASSWORD_DEFAULT = "123456";
  private static final String SELLER_PASSWORD_DEFAULT = "000000";

  private static final String KEY_ADMIN_PASSWORD = "admin_password";
  private static final String KEY_SELLER_PASSWORD = "seller_password";
  private static final String KEY_CHECK = "check_template";
  private static final String KEY_TARE = "pref_tare";
  private static final String KEY_PRINTER_EXISTS = "pref_printer_exists";
  private static final String KEY_PRINTER_DEVICE = "printer_device";
  private static final String KEY_SCALES_DEVICE = "scales_device";
  private static final String KEY_USER_ROLE = "user_role";
  private static final String KEY_LANG = "lang";
  private static final String KEY_APP_CONFIG = "app_config";
  private static final String KEY_FLAG = "flag_";

  /** The kind of device the app runs on, chosen once on the first launch. */
  public enum AppConfigType {
    SELF_SERVICE_SCALES, CHECK_WEIGHER, PLAY_STORE
  }

  /** Stored switches; value holds the stored state once a Settings instance exists. */
  public enum Flag {
    INIT_APP, BUYER_0_SELLER_1;

    private boolean value;

    public boolean getValue() {
      return value;
    }
  }

  private static volatile Settings INSTANCE;

  private final Context context;

  private final Gson gson = new Gson();

  // CheckLine and CheckItem carry a View that must stay out of the JSON
  private final Gson checkGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

  private Settings(Context context) {
    this.context = context;
    for (Flag flag : Flag.values()) {
      flag.value = prefs().getBoolean(KEY_FLAG + flag.name(), false);
    }
  }

  public static Settings getInstance(Context context) {
    if (INSTANCE == null) {
      synchronized (Settings.class) {
        if (INSTANCE == null) {
          INSTANCE = new Settings(context.getApplicationContext());
        }
      }
    }
    return INSTANCE;
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public Context getContext() {
    return context;
  }

  /* Passwords */

  public String getAdminPassword() {
    return prefs().getString(KEY_ADMIN_PASSWORD, getAdminPasswordDefault());
  }

  public void setAdminPassword(String md5) {
    prefs().edit().putString(KEY_ADMIN_PASSWORD, md5).apply();
  }

  public String getAdminPasswordDefault() {
    return InjectionKt.md5(ADMIN_PASSWORD_DEFAULT);
  }

  public String getSellerPassword() {
    return prefs().getString(KEY_SELLER_PASSWORD, getSellerPasswordDefault());
  }

  public String getSellerPasswordDefault() {
    return InjectionKt.md5(SELLER_PASSWORD_DEFAULT);
  }

  /** Checks a plain password (as the PC sends it) against the admin one. */
  public Boolean rightPass(String pass) {
    return getAdminPassword().equals(InjectionKt.md5(pass));
  }

  /* Label template */

  public String getCheckString() {
    String check = prefs().getString(KEY_CHECK, null);
    if (check == null) {
      check = checkGson.toJson(PrinterMerkuri119F.Companion.makeTestData(context));
    }
    return check;
  }

  public void saveCheckString(String check) {
    prefs().edit().putString(KEY_CHECK, check).apply();
  }

  public CheckObject getMemberCheck() {
    return checkGson.fromJson(getCheckString(), CheckObject.class);
  }

  public void setMemberCheck(CheckObject check) {
    saveCheckString(checkGson.toJson(check));
  }

  /* Flags */

  public boolean getPrefTareFlag() {
    return prefs().getBoolean(KEY_TARE, true);
  }

  public void setPrefTareFlag(boolean flag) {
    prefs().edit().putBoolean(KEY_TARE, flag).apply();
  }

  public boolean getPrefPrinterExistsFlag() {
    return prefs().getBoolean(KEY_PRINTER_EXISTS, true);
  }

  public void setPrefPrinterExistsFlag(boolean flag) {
    prefs().edit().putBoolean(KEY_PRINTER_EXISTS, flag).apply();
  }

  public void tryChangeFlag(Flag flag, boolean value) {
    prefs().edit().putBoolean(KEY_FLAG + flag.name(), value).apply();
    flag.value = value;
  }

  /* Devices */

  public BluetoothData getPrintDataDevice() {
    return readDevice(KEY_PRINTER_DEVICE);
  }

  public void setPrintDataDevice(BluetoothData data) {
    writeDevice(KEY_PRINTER_DEVICE, data);
  }

  /** The same stored printer as printDataDevice. */
  public BluetoothData getPrinterBleData() {
    return getPrintDataDevice();
  }

  public void setPrinterBleData(BluetoothData data) {
    setPrintDataDevice(data);
  }

  public BluetoothData getScalesBleData() {
    return readDevice(KEY_SCALES_DEVICE);
  }

  public void setScalesBleData(BluetoothData data) {
    writeDevice(KEY_SCALES_DEVICE, data);
  }

  private BluetoothData readDevice(String key) {
    String json = prefs().getString(key, null);
    return json == null ? null : gson.fromJson(json, BluetoothData.class);
  }

  private void writeDevice(String key, BluetoothData data) {
    if (data == null) prefs().edit().remove(key).apply();
    else prefs().edit().putString(key, gson.toJson(data)).apply();
  }

  /* Role, language, mode names, version */

  public String getUserRole() {
    return prefs().getString(KEY_USER_ROLE, "seller");
  }

  public void setUserRole(String role) {
    prefs().edit().putString(KEY_USER_ROLE, role).apply();
  }

  public String getDefaultLang() {
    return prefs().getString(KEY_LANG, Locale.getDefault().getLanguage());
  }

  public void setDefaultLang(String lang) {
    prefs().edit().putString(KEY_LANG, lang).apply();
  }

  /** Mode names in the order of WorkspaceViewModel.ScalesMode. */
  public List<String> getModeNameList() {
    return Arrays.asList(
        context.getString(R.string.weight_products),
        context.getString(R.string.weight_manual),
        context.getString(R.string.weight_count),
        context.getString(R.string.weight_compare),
        context.getString(R.string.percent),
        context.getString(R.string.weight_accum));
  }

  public String getVersionName() {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /* App config */

  /** The stored AppConfigType ordinal; -1 until the first launch chose one. */
  public int getStaticAppConfig() {
    return prefs().getInt(KEY_APP_CONFIG, -1);
  }

  public void initDefaultAppConfigType(AppConfigType type) {
    prefs().edit().putInt(KEY_APP_CONFIG, type.ordinal()).apply();
  }

  /** Checks the stored config on later launches; false when none or an unknown one is stored. */
  public boolean initRuntimeAppConfig() {
    int config = getStaticAppConfig();
    return config >= 0 && config < AppConfigType.values().length;
  }
}
