/*
 * Reads one of three XML assets with a DOM parser into static lists of intermediate rows, then
 * turns those rows into result objects. parseXML clears the list for the named file, opens the
 * asset and hands each row element to the matching add method. Each add method builds a MockObject
 * from the first three cols, sets the name and symbol, and drops duplicates and rows that lack
 * them. parseTERC, parseSIMC and parseULIC each call parseXML first and then convert the matching
 * list; parseTERC also resets the all and now progress counters. The lists and counters are
 * static, so every caller shares one state.
 */
package pl.ralririo.pgo.teryt;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.ralririo.pgo.R;

public class DOMTerytParser {
    public final static String TERC = "TERC.xml";
    /**
     * Zero-based positions of col elements within a row; the first three are read as ids for every
     * file, and TERC takes its name from index 4.
     */
    private final static int WOJ = 0;
    private final static int POW = 1;
    private final static int GMI = 2;
    private final static int TERC_NAZWA = 4;

    /**
     * In SIMC rows the name sits at col index 6 and the city symbol at index 7.
     */
    public final static String SIMC = "SIMC.xml";
    private final static int SIMC_NAZWA = 6;
    private final static int SIMC_SYM = 7;

    /**
     * ULIC joins cecha, nazwa 1 and nazwa 2 into one street name; col index 4 holds the city
     * symbol.
     */
    public final static String ULIC = "ULIC.xml";
    private final static int ULIC_SYM = 4;
    private final static int ULIC_CECHA = 6;
    private final static int ULIC_NAZWA_1 = 7;
    private final static int ULIC_NAZWA_2 = 8;

    private final static String COL = "col";
    private final static String ROW = "row";

    /**
     * Filled by the add methods during parseXML and emptied only when the same file is parsed
     * again, so contents persist between calls.
     */
    private static ArrayList<MockObject> TERCmocks = new ArrayList<>();
    private static ArrayList<MockObject> SIMCmocks = new ArrayList<>();
    private static ArrayList<MockObject> ULICmocks = new ArrayList<>();

    /**
     * Progress counters read by callers: parseTERC sets all to the TERC row count and starts now
     * at 0; incNow advances it per inserted row.
     */
    private static int all = 1;
    private static int now = 0;
    /**
     * Substituted for empty id text so that parseInt yields 0.
     */
    private static String ZERO = "0";

    /**
     * all starts at 1 and parseTERC keeps it at 1 or more, even for an empty list.
     */
    public static int getAll() {
        return all;
    }

    public static int getNow() {
        return  now;
    }

    public static void incNow() {
        now += 1;
    }

    /**
     * The index counts every descendant with this tag in document order, so a row whose earlier
     * cols are missing shifts all later positions.
     */
    private  static String getValue(String tag, Element element, int number) {
        Node node = element.getElementsByTagName(tag).item(number);
        if(node.getNodeType() == Node.ELEMENT_NODE) {
            Element el = (Element) node;
            return el.getTextContent();
        }
        return null;
    }

    /**
     * Empty id text becomes 0; each value is fetched twice, once for the emptiness test and once
     * for parsing. Example: cols "02", "", "" give ids 2, 0, 0.
     */
    private static MockObject getMockBase(Element element) {
        int wojewodstwo = Integer.parseInt(TextUtils.isEmpty(
                getValue(COL, element, WOJ)) ? ZERO : getValue(COL, element, WOJ));
        int powiat = Integer.parseInt(TextUtils.isEmpty(
                getValue(COL, element, POW)) ? ZERO : getValue(COL, element, POW));
        int gmina = Integer.parseInt(TextUtils.isEmpty(
                getValue(COL, element, GMI)) ? ZERO : getValue(COL, element, GMI));

        return new MockObject(wojewodstwo, powiat, gmina);
    }

    /**
     * Any row whose three ids match an earlier stored row is dropped even if its name differs, so
     * the first named row for each id triple is kept. Each insert scans the whole list, so cost
     * grows with the square of the row count.
     */
    private static void addTERCMock(Element element) {
        MockObject TERCmock = getMockBase(element);
        TERCmock.name = getValue(COL, element, TERC_NAZWA);
        for(int i = 0; i < TERCmocks.size(); i++)
            if(TERCmocks.get(i).sameBaseAs(TERCmock))
                return;
        if(!TextUtils.isEmpty(TERCmock.name))
            TERCmocks.add(TERCmock);
    }

    /**
     * sameAs merges only rows equal in ids, symbol and name; a row needs both a name and a symbol
     * to be kept.
     */
    private static void addSIMCMock(Element element) {
        MockObject SIMCmock = getMockBase(element);
        SIMCmock.name = getValue(COL, element, SIMC_NAZWA);
        SIMCmock.city_symbol = getValue(COL, element, SIMC_SYM);
        for(int i = 0; i < SIMCmocks.size(); i++)
            if(SIMCmocks.get(i).sameAs(SIMCmock))
                return;
        if(!TextUtils.isEmpty(SIMCmock.name) && !TextUtils.isEmpty(SIMCmock.city_symbol))
            SIMCmocks.add(SIMCmock);
    }

    /**
     * The street name is cecha, nazwa 1 and nazwa 2 joined by single spaces, skipping empty parts:
     * "ul.", "A", "B" gives "ul. A B".
     */
    private static void addULICMock(Element element) {
        String cecha = getValue(COL, element, ULIC_CECHA);
        String name1 = getValue(COL, element, ULIC_NAZWA_1);
        String name2 = getValue(COL, element, ULIC_NAZWA_2);

        // Rows with neither name part are dropped before any id is read.
        if (TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2))
            return;

        String fullName = "";
        if (!TextUtils.isEmpty(cecha))
            fullName += cecha + " ";
        if (!TextUtils.isEmpty(name1))
            fullName += name1;
        if (!TextUtils.isEmpty(fullName) && !TextUtils.isEmpty(name2))
            fullName += " ";
        if (!TextUtils.isEmpty(name2))
            fullName += name2;

        MockObject ULICmock = getMockBase(element);
        ULICmock.name = fullName;
        ULICmock.city_symbol = getValue(COL, element, ULIC_SYM);

        for (int i = 0; i < ULICmocks.size(); i++)
            if (ULICmocks.get(i).sameAs(ULICmock))
                return;
        if (!TextUtils.isEmpty(ULICmock.name) && !TextUtils.isEmpty(ULICmock.city_symbol))
            ULICmocks.add(ULICmock);
    }

    /**
     * Only the list for the given file is emptied; the other two keep their contents.
     */
    private static void clearMocks(String file) {
        if (file.equals(TERC))
            TERCmocks.clear();
        else if (file.equals(SIMC))
            SIMCmocks.clear();
        else if (file.equals(ULIC))
            ULICmocks.clear();
    }

    /**
     * Returns false when the asset cannot be opened or parsing throws; rows added before an
     * exception remain in the list.
     */
    private static boolean parseXML(Context context, String file) {
        boolean complete = true;
        clearMocks(file);

        InputStream inputStream = null;

        try {
            inputStream = context.getResources().getAssets().open(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(inputStream == null)
            return false;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);
            document.getDocumentElement().normalize();

            // Searches the whole tree, so every row element at any depth is visited in document
            // order.
            NodeList rowNodes = document.getElementsByTagName(ROW);
            for(int i = 0; i < rowNodes.getLength(); i++) {
                Node rowNode = rowNodes.item(i);
                if(rowNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element rowElement = (Element) rowNode;
                    // The file name picks the add method; a name matching none of the three
                    // constants reads every row, stores nothing and still returns true.
                    if (file.equals(TERC))
                        addTERCMock(rowElement);
                    else if (file.equals(SIMC))
                        addSIMCMock(rowElement);
                    else if (file.equals(ULIC))
                        addULICMock(rowElement);
                }
            }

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

        return complete;
    }

    /**
     * Builds a province, district and commune tree, deciding each row's level by which ids are
     * zero: 14,0,0 makes province 14, 14,3,0 district 3 under it, and 14,3,5 commune 5 under that.
     * Rows with province 0 are skipped, and a district or commune row needs its parent row earlier
     * in the list. Province and district names are lowercased with the locale from
     * R.string.default_locale; commune names stay as read.
     */
    public static SparseArray<Province> parseTERC(Context context) {
        if(!parseXML(context, TERC))
            return null;

        // Counts every stored TERC row, including ones the loop skips or that make no entry, with
        // a floor of 1.
        all = Math.max(1, TERCmocks.size());
        now = 0;
        SparseArray<Province> provinces = new SparseArray<>();

        for(MockObject TERCmock : TERCmocks) {
            if (TERCmock.province_id == 0)
                continue;
            if(TERCmock.district_id == 0 && TERCmock.commune_id == 0) {
                Province province = new Province(TERCmock.province_id,
                        TERCmock.name.toLowerCase(new Locale(context.getString(R.string.default_locale))), new SparseArray<District>());
                provinces.put(TERCmock.province_id, province);
            }
            if(TERCmock.district_id != 0 && TERCmock.commune_id == 0) {
                District district = new District(TERCmock.district_id,
                        TERCmock.name.toLowerCase(new Locale(context.getString(R.string.default_locale))), new SparseArray<Commune>());
                provinces.get(TERCmock.province_id).districts.put(TERCmock.district_id, district);
            }
            if(TERCmock.district_id != 0 && TERCmock.commune_id != 0) {
                Commune commune = new Commune(TERCmock.commune_id, TERCmock.name);
                provinces.get(TERCmock.province_id).districts.get(TERCmock.district_id).communes.put(TERCmock.commune_id, commune);
            }
        }
        return provinces;
    }

    /**
     * Copies each stored SIMC row into a City in list order; returns null only when parseXML
     * fails.
     */
    public static ArrayList<City> parseSIMC(Context context) {
        if(!parseXML(context, SIMC))
            return null;

        ArrayList<City> cities = new ArrayList<>();

        for (MockObject SIMCmock : SIMCmocks) {
            cities.add(new City(
                    SIMCmock.province_id,
                    SIMCmock.district_id,
                    SIMCmock.commune_id,
                    SIMCmock.city_symbol,
                    SIMCmock.name
            ));
        }

        return cities;
    }

    /**
     * Copies each stored ULIC row into a Street with its already joined name; returns null only
     * when parseXML fails.
     */
    public static ArrayList<Street> parseULIC(Context context) {
        if(!parseXML(context, ULIC))
            return null;

        ArrayList<Street> streets = new ArrayList<>();

        for (MockObject ULICmock : ULICmocks) {
            streets.add(new Street(
                    ULICmock.province_id,
                    ULICmock.district_id,
                    ULICmock.commune_id,
                    ULICmock.city_symbol,
                    ULICmock.name
            ));
        }

        return streets;
    }
}
