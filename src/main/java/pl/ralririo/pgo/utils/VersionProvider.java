package pl.ralririo.pgo.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Klasa dostarczająca informacje o wersji aktywnej aplikacji.
 */
public class VersionProvider
{
    /**
     * Stays null until Init has been called.
     */
    private static String versionName;

    private VersionProvider()
    {
        // Nie mozna tworzyc obiektu
    }

    /**
     * Inicjalizacja paczki zmiennych wersji
     */
    public static void Init(Activity activity)
    {
        versionName = extractVersionName(activity);
    }

    /**
     * Zwraca pełny numer wersji aktualnie wykonywanej aplikacji.
     */
    public static String getVersionName()
    {
        return versionName;
    }

    /**
     * Prywatna metoda do wyciągnięcia pełngo numeru aktualnie uruchomionej wersji.
     *
     * @return Wersja aktualnie uruchomionej aplikacji.
     */
    private static String extractVersionName(Activity activity)
    {
        // Falls back to "1.0" only when the package lookup fails.
        String thisVersion = "1.0";
        PackageInfo packageInfo;

        try
        {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            thisVersion = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return thisVersion;
    }
}
