/*
 * Streams the SIMC or ULIC XML assets with SAX and inserts each finished row straight into the
 * database instead of building lists. parseDocument sets the parsingCities or parsingStreets flag
 * from the file name, feeds the asset to the parser with this object as handler, and clears both
 * flags afterwards. startElement starts a new City or Street at each row and records which column
 * a col's name attribute selects. characters gathers the text, and endElement stores it into the
 * current object when a col closes. When a row closes, endElement checks the object and calls
 * dbManager.insert. All progress lives in instance fields, so one instance handles one file at a
 * time.
 */
package pl.ralririo.pgo.teryt;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pl.ralririo.pgo.database.DatabaseManager;

public class SAXTerytParser extends DefaultHandler {
    public static final String ULIC_FILE = "ULIC.xml";
    public static final String SIMC_FILE = "SIMC.xml";

    /**
     * Used to open assets and, when no manager was given, to create a DatabaseManager at the first
     * closing row.
     */
    Context context;
    DatabaseManager dbManager;

    String currentValue = null;

    /**
     * During parseDocument for SIMC or ULIC, exactly one flag is true; with both false, rows are
     * read but nothing is stored.
     */
    boolean parsingCities;
    City currentCity;
    /**
     * Set from the most recent col's name attribute and not reset when a col closes.
     */
    SIMCColumn currentCityColumn;

    boolean parsingStreets;
    Street currentStreet;
    ULICColumn currentStreetColumn;

    public SAXTerytParser(Context context, DatabaseManager dbManager) {
        this.context = context;
        this.dbManager = dbManager;
        parsingCities = false;
        parsingStreets = false;
    }

    /**
     * With no manager, endElement creates one from context when the first row closes.
     */
    public SAXTerytParser(Context context) {
        this(context, null);

    }

    /**
     * Returns false if the asset cannot be opened or parsing throws, for example when an id col is
     * not a number; rows already inserted stay in the database.
     */
    public boolean parseDocument(String analyzedFile) {
        boolean complete = true;

        if (analyzedFile.equals(SIMC_FILE)) {
            parsingCities = true;
            parsingStreets = false;
        }
        if (analyzedFile.equals(ULIC_FILE)) {
            parsingCities = false;
            parsingStreets = true;
        }

        InputStream inputStream = null;

        try {
            inputStream = context.getResources().getAssets().open(analyzedFile);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputStream, this);
        } catch (Exception e) {
            e.printStackTrace();
            complete = false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Cleared after every parse, whether it succeeded or failed, so a later call with an
        // unknown file name stores nothing.
        parsingCities = false;
        parsingStreets = false;

        return complete;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Reset at every element start, so a col's value holds only text read since that col
        // opened.
        currentValue = "";
        // A new row replaces the previous object; only the object for the active flag is created.
        if (qName.equalsIgnoreCase(Tag.row.toString())) {
            if (parsingStreets)
                currentStreet = new Street();
            if (parsingCities)
                currentCity = new City();
        }

        if (qName.equalsIgnoreCase(Tag.col.toString())) {
            String attrName = attributes.getValue(Attribute.name.toString());

            // Cols without a name attribute, or with a name matching no constant, keep the
            // previous column selection; matching ignores case.
            if (TextUtils.isEmpty(attrName))
                return;

            // Only woj, pow, gmi, sym, cecha, nazwa_1 and nazwa_2 are stored later; rodz_gmi,
            // sym_ul and stan_na are selected but ignored in endElement.
            if (parsingStreets) {
                if (attrName.equalsIgnoreCase(ULICColumn.woj.toString()))
                    currentStreetColumn = ULICColumn.woj;
                if (attrName.equalsIgnoreCase(ULICColumn.pow.toString()))
                    currentStreetColumn = ULICColumn.pow;
                if (attrName.equalsIgnoreCase(ULICColumn.gmi.toString()))
                    currentStreetColumn = ULICColumn.gmi;
                if (attrName.equalsIgnoreCase(ULICColumn.rodz_gmi.toString()))
                    currentStreetColumn = ULICColumn.rodz_gmi;
                if (attrName.equalsIgnoreCase(ULICColumn.sym.toString()))
                    currentStreetColumn = ULICColumn.sym;
                if (attrName.equalsIgnoreCase(ULICColumn.sym_ul.toString()))
                    currentStreetColumn = ULICColumn.sym_ul;
                if (attrName.equalsIgnoreCase(ULICColumn.cecha.toString()))
                    currentStreetColumn = ULICColumn.cecha;
                if (attrName.equalsIgnoreCase(ULICColumn.nazwa_1.toString()))
                    currentStreetColumn = ULICColumn.nazwa_1;
                if (attrName.equalsIgnoreCase(ULICColumn.nazwa_2.toString()))
                    currentStreetColumn = ULICColumn.nazwa_2;
                if (attrName.equalsIgnoreCase(ULICColumn.stan_na.toString()))
                    currentStreetColumn = ULICColumn.stan_na;
            }

            // For cities only woj, pow, gmi, nazwa and sym are stored later; the other five
            // columns are selected but ignored.
            if (parsingCities) {
                if (attrName.equalsIgnoreCase(SIMCColumn.woj.toString()))
                    currentCityColumn = SIMCColumn.woj;
                if (attrName.equalsIgnoreCase(SIMCColumn.pow.toString()))
                    currentCityColumn = SIMCColumn.pow;
                if (attrName.equalsIgnoreCase(SIMCColumn.gmi.toString()))
                    currentCityColumn = SIMCColumn.gmi;
                if (attrName.equalsIgnoreCase(SIMCColumn.rodz_gmi.toString()))
                    currentCityColumn = SIMCColumn.rodz_gmi;
                if (attrName.equalsIgnoreCase(SIMCColumn.sym.toString()))
                    currentCityColumn = SIMCColumn.sym;
                if (attrName.equalsIgnoreCase(SIMCColumn.rm.toString()))
                    currentCityColumn = SIMCColumn.rm;
                if (attrName.equalsIgnoreCase(SIMCColumn.mz.toString()))
                    currentCityColumn = SIMCColumn.mz;
                if (attrName.equalsIgnoreCase(SIMCColumn.nazwa.toString()))
                    currentCityColumn = SIMCColumn.nazwa;
                if (attrName.equalsIgnoreCase(SIMCColumn.sympod.toString()))
                    currentCityColumn = SIMCColumn.sympod;
                if (attrName.equalsIgnoreCase(SIMCColumn.stan_na.toString()))
                    currentCityColumn = SIMCColumn.stan_na;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Each row is written as soon as it closes, with one insert per row.
        if (qName.equalsIgnoreCase(Tag.row.toString())) {
            if(dbManager == null)
                dbManager = new DatabaseManager(context);
            // A street needs at least one name part. Its full name is type, name1 and name2 joined
            // by single spaces, so "ul.", "A", "B" gives "ul. A B", and it is inserted only with a
            // city symbol.
            if  (parsingStreets && currentStreet != null) {
                if (TextUtils.isEmpty(currentStreet.name1) && TextUtils.isEmpty(currentStreet.name2))
                    return;

                currentStreet.fullName = "";
                if (!TextUtils.isEmpty(currentStreet.type))
                    currentStreet.fullName += currentStreet.type + " ";
                if (!TextUtils.isEmpty(currentStreet.name1))
                    currentStreet.fullName += currentStreet.name1;
                if (!TextUtils.isEmpty(currentStreet.fullName) && !TextUtils.isEmpty(currentStreet.name2))
                    currentStreet.fullName += " ";
                if (!TextUtils.isEmpty(currentStreet.name2))
                    currentStreet.fullName += currentStreet.name2;

                if (!TextUtils.isEmpty(currentStreet.fullName) && !TextUtils.isEmpty(currentStreet.city_symbol))
                    dbManager.insert(currentStreet);
            }

            // A city is inserted only with both a name and a symbol; ids whose text was empty are
            // 0.
            if (parsingCities && currentCity != null) {
                if (TextUtils.isEmpty(currentCity.name) || TextUtils.isEmpty(currentCity.symbol))
                    return;

                dbManager.insert(currentCity);
            }
        }

        // When a col closes, its collected text goes into the field chosen at its start; id fields
        // go through currentValueAsInt.
        if (qName.equalsIgnoreCase(Tag.col.toString())) {
            if (parsingStreets && currentStreetColumn != null) {
                switch (currentStreetColumn) {
                    case woj:
                        currentStreet.province_id = currentValueAsInt();
                        break;
                    case pow:
                        currentStreet.district_id = currentValueAsInt();
                        break;
                    case gmi:
                        currentStreet.commune_id = currentValueAsInt();
                        break;
                    case cecha:
                        currentStreet.type = currentValue;
                        break;
                    case nazwa_1:
                        currentStreet.name1 = currentValue;
                        break;
                    case nazwa_2:
                        currentStreet.name2 = currentValue;
                        break;
                    case sym:
                        currentStreet.city_symbol = currentValue;
                        break;
                }
            }

            if (parsingCities && currentCityColumn != null) {
                switch (currentCityColumn) {
                    case woj:
                        currentCity.province_id = currentValueAsInt();
                        break;
                    case pow:
                        currentCity.district_id = currentValueAsInt();
                        break;
                    case gmi:
                        currentCity.commune_id = currentValueAsInt();
                        break;
                    case nazwa:
                        currentCity.name = currentValue;
                        break;
                    case sym:
                        currentCity.symbol = currentValue;
                        break;
                }
            }
        }
    }

    /**
     * Empty text becomes 0 and "007" becomes 7; non-numeric text makes parseInt throw
     * NumberFormatException out of the callback.
     */
    private int currentValueAsInt() {
        int output = Integer.parseInt(TextUtils.isEmpty(currentValue) ? "0" : currentValue);
        return output;
    }

    /**
     * SAX may split one text node into several calls, so the pieces are joined; the value is
     * cleared at each element start, so an empty col reads as empty.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        currentValue += new String(ch, start, length);
    }

    /**
     * Names are compared through toString ignoring case, so the constant names must match the XML
     * spellings.
     */
    private enum Tag {
        row, col
    }

    private enum Attribute {
        name
    }

    /**
     * Constant names double as the expected name attribute values of SIMC cols.
     */
    private enum SIMCColumn {
        woj, pow, gmi, rodz_gmi, rm, mz, nazwa, sym, sympod, stan_na
    }

    /**
     * Constant names double as the expected name attribute values of ULIC cols.
     */
    private enum ULICColumn {
        woj, pow, gmi, rodz_gmi, sym, sym_ul, cecha, nazwa_1, nazwa_2, stan_na
    }
}
