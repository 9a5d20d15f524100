package pl.ralririo.pgo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pl.ralririo.pgo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 124;
    public static final String VERSION_NAME = "2.7.4";
    public static final long TIMESTAMP = 1653561259944L;
    public static final String BUILD_TIME = new SimpleDateFormat("MM.dd.yy HH:mm", Locale.GERMANY).format(new Date(TIMESTAMP));
}
