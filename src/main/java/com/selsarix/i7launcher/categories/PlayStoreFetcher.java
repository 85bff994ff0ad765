/*
 * Looks up one package's genre on its Google Play store page and reports it through a callback,
 * mapped to the launcher's own category names. run() opens the page at storeUrl plus the package
 * name, readCategory scans it line by line for the genre marker, and mapCategory folds store
 * genres into thirteen groups. I/O, security and missing-method failures are still reported, as
 * "Others", so a caller counting replies gets one for this package.
 */
package com.selsarix.i7launcher.categories;

import com.selsarix.i7launcher.helpers.core.CrashReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class PlayStoreFetcher implements Runnable {

    /**
     * Exactly the thirteen names mapCategory can return.
     */
    public final static String[] CATEGORIES_PRIMARY = {"Others", "News & Books", "Media", "Business", "Travel", "Lifestyle", "Social", "Entertainment", "Personalization", "Tools", "Photography", "Shopping", "Games"};

    /**
     * The same names in another order, plus "Google", which mapCategory never returns.
     */
    public final static String[] CATEGORIES_ALL = {"Games", "Social", "Tools", "Personalization", "Entertainment", "Lifestyle", "Business", "Travel", "Media", "News & Books", "Photography", "Google", "Shopping", "Others"};

    /**
     * Address of a package's store page, less the package name.
     */
    public static String storeUrl = "https://play.google.com/store/apps/details?id=";

    private String packageName;
    private PlayStoreCallback callback;

    public interface PlayStoreCallback {
        void onCategory(String packageName, String category);
    }

    public PlayStoreFetcher(String packageName, PlayStoreCallback callback) {
        this.packageName = packageName;
        this.callback = callback;
    }

    /**
     * run() : Reads the Google Store page of the package and reports its category
     */
    @Override
    public void run() {

        // The package name is appended as the page's id query value, without encoding.
        String urlString = storeUrl + packageName;

        try {
            InputStream in = new URL(urlString).openConnection().getInputStream();
            String category = readCategory(in);
            // Reached only after readCategory returns, so a page without the marker reports an
            // empty string.
            callback.onCategory(packageName, category);
        } catch (IOException | SecurityException e) {
            CrashReporter.logException(e);
            callback.onCategory(packageName, "Others");
        } catch (NoSuchMethodError e) {
            callback.onCategory(packageName, "Others");
        }

    }

    /**
     * Returns the mapped genre from the first line containing the genre marker, "" if none is
     * found, or "Others" if reading fails. Both the reader and the stream are closed whichever way the loop
     * ends.
     */
    private String readCategory(InputStream in) throws UnsupportedEncodingException {
        String category = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        try {
            String line;

            while ((line = reader.readLine()) != null) {

                int idx;

                // A match needs at least one character before the marker, since index 0 fails the
                // > 0 test; the first matching line ends the scan.
                if ((idx = line.indexOf("genre\">")) > 0) {

                    // The genre runs up to the next '<'; if none follows, closeIdx is -1,
                    // substring throws, and the genre becomes "Others", which mapCategory keeps as
                    // "Others".
                    int closeIdx = line.indexOf("<", idx);

                    try {
                        category = line.substring(idx + "genre\">".length(), closeIdx);

                    } catch (StringIndexOutOfBoundsException e) {

                        CrashReporter.logException(e);
                        category = "Others";
                    }

                    // The page escapes '&', so genres such as "Books & Reference" arrive as
                    // "&amp;" and must be unescaped before the switch can match them.
                    category = category.replace(" &amp; ", " & ");

                    // For a line holding genre">Music &amp; Audio<, the text is "Music &amp;
                    // Audio", unescaped to "Music & Audio", then mapped to "Media".
                    category = mapCategory(category);

                    break;
                }
            }
        } catch (IOException e) {
            CrashReporter.logException(e);
            category = "Others";
        } finally {
            try {
                // The reader is closed before the stream it wraps; close errors are only printed.
                reader.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return category;
    }

    private String mapCategory(String category) {
        String updatedStr;
        // Matching is exact and case-sensitive; any genre not listed, such as "Action" or
        // "Puzzle", falls to the default and becomes "Games".
        switch (category) {
            case "Books & Reference":
            case "News & Magazines":
            case "Comics":
                updatedStr = "News & Books";
                break;
            case "Others":
            case "Education":
            case "Libraries & Demo":
                updatedStr = "Others";
                break;
            case "Entertainment":
                updatedStr = "Entertainment";
                break;
            case "Health & Fitness":
            case "Weather":
            case "Lifestyle":
            case "Sports":
            case "Medical":
                updatedStr = "Lifestyle";
                break;
            case "Transportation":
            case "Travel & Local":
                updatedStr = "Travel";
                break;
            case "Personalization":
            case "Live Wallpaper":
            case "Widgets":
                updatedStr = "Personalization";
                break;
            case "Business":
            case "Finance":
                updatedStr = "Business";
                break;
            case "Communication":
            case "Social":
                updatedStr = "Social";
                break;
            case "Productivity":
            case "Tools":
                updatedStr = "Tools";
                break;
            case "Music & Audio":
            case "Media & Video":
                updatedStr = "Media";
                break;
            case "Photography":
                updatedStr = "Photography";
                break;
            case "Shopping":
                updatedStr = "Shopping";
                break;
            default:
                updatedStr = "Games";
                break;
        }
        return updatedStr;
    }


}
