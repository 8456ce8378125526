package com.cybetec;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jacket.alarab";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "alarab";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.2";
  public static final String FLURRY = _Values.FLURRY;
  public static final TemplateMode TEMPLATE = _Values.TEMPLATE;
  public static final String PATH_CELL = _Values.PATH_CELL;
  public static final String PATH_PAD = _Values.PATH_PAD;
  public static final String RADAEE_KEY = _Values.RADAEE_KEY;
  public static final String RADAEE_COMPANY = _Values.RADAEE_COMPANY;
  public static final String RADAEE_MAIL = _Values.RADAEE_MAIL;
  public static final boolean PDF = _Values.PDF;
  public static final boolean WORK_OFFLINE = _Values.WORK_OFFLINE;
  public static final String SERVER = _Values.SERVER;
  public static final boolean PAYPAL = _Values.PAYPAL;
  public static final String BILLING_KEY = _Values.BILLING_KEY;
  public static final String NOTIFICATION_COLOR = _Values.NOTIFICATION_COLOR;
  public static final String SINCH_APP_KEY = _Values.SINCH_APP_KEY;
  public static final String SINCH_APP_SECRET = _Values.SINCH_APP_SECRET;
  public static final String SINCH_USER_ID = _Values.SINCH_USER_ID;
  public static final boolean HTML_APP = false;
  public static final boolean OPEN_IN_PORTRAIT = true;
  public static final String DORLEBEX_ID = _Values.DORLEBEX_ID;
  public static final String DORLEBEX_TOKEN = _Values.DORLEBEX_TOKEN;

  private static class _Values {
    public static final String FLURRY = null;
    public static final TemplateMode TEMPLATE = TemplateMode.PUBLISHED;
    public static final String PATH_CELL = "alarab/alarab/ea004d37-2fca-4443-adea-cb26faad6799/1";
    public static final String PATH_PAD = "alarab/alarab/ea004d37-2fca-4443-adea-cb26faad6799/1";
    public static final String RADAEE_KEY = null;
    public static final String RADAEE_COMPANY = null;
    public static final String RADAEE_MAIL = null;
    public static final boolean PDF = true;
    public static final boolean WORK_OFFLINE = false;
    public static final String SERVER = "content-server.example";
    public static final boolean PAYPAL = false;
    public static final String BILLING_KEY = null;
    public static final String NOTIFICATION_COLOR = "#ff1130";
    public static final String SINCH_APP_KEY = null;
    public static final String SINCH_APP_SECRET = null;
    public static final String SINCH_USER_ID = null;
    public static final String DORLEBEX_ID = null;
    public static final String DORLEBEX_TOKEN = null;
  }
}
