/*
 * Requests go through handle, which is synchronized so that one request at a time touches the
 * shared state: the parsed data document, the sessions map keyed by uid, and nextId, which starts
 * one above the file's largest numeric id, tmp_id or comm_id. handle takes the body's first
 * element as the operation and passes it to answer. answer maps it to a result name through
 * RESULT_NAMES and runs login or, once session has checked the uid and its idle time, operate. A
 * Failure thrown midway strips the result back to its status element before resultInfo is added. A
 * body that fails to parse or names an unknown operation gets a SOAP Fault with HTTP 500.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the app's web service, which cannot be had here: a small SOAP 1.1 server for
 * namespace http://inventory.ws.com/ answering the 15 operations the app calls (login,
 * GetConfiguration, GetDictionary, GetTasks, GetTaskPGO, GetPGO, GetLoad, PutLoad,
 * PutLoadCommission, PutPGO, AddNote, AddUserPosition, GetPGODeclarations, GetPGOEstates,
 * GetCapitaPanelAutoLogin). It reads its data (users, configuration, dictionaries, routes, PGOs
 * with their loads, declarations and estates) from an XML file at start, keeps it in memory and
 * computes every answer from it; the Put operations, AddNote and AddUserPosition change that
 * data (the file is left as it is). The operation is the local name of the body's first element;
 * namespaces of the request are ignored. Status codes are those of the app's results.Result.Code.
 * Binds to 127.0.0.1 only.
 */
public class InventoryServer {

    static final String NAMESPACE = "http://inventory.ws.com/";
    static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    static final int OK = 1;
    static final int ERR_LOGIN = -2;
    static final int ERR_SESSION = -3;
    static final int ERR_PARAM = -5;

    private static final String DEFAULT_DATA = "stubs/server/inventory-data.xml";

    private final HttpServer http;
    private final Document data;
    private final Element pgos;
    private final long sessionMillis;
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextId;

    private static final class Session {
        final Element user;
        long lastUse = System.currentTimeMillis();

        Session(Element user) {
            this.user = user;
        }
    }

    /** An answer other than OK: the operation's result then carries only status and resultInfo. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String info) {
            super(info);
            this.status = status;
        }
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port (see getPort). */
    public static InventoryServer start(int port, File dataFile) throws Exception {
        return new InventoryServer(port, dataFile);
    }

    private InventoryServer(int port, File dataFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        data = factory.newDocumentBuilder().parse(dataFile);
        Element root = data.getDocumentElement();
        dropBlankText(root);
        pgos = child(root, "pgos");
        sessionMillis = Long.parseLong(child(root, "configuration").getAttribute("session_minutes")) * 60000L;
        nextId = maxId(root) + 1;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** What the server has kept under data's notes or positions (with the login of who sent each), or LoadList. */
    public synchronized List<Element> kept(String listName) {
        return children(child(data.getDocumentElement(), listName), null);
    }

    /** The photos of the kept note with this text, in the order sent; null when no such note came. */
    public synchronized List<byte[]> notePhotos(String value) {
        for (Element note : kept("notes")) {
            if (!value.equals(text(note, "value"))) continue;
            List<byte[]> photos = new ArrayList<>();
            Element list = child(note, "PhotoList");
            for (Element photo : list == null ? new ArrayList<Element>() : children(list, "photo_data")) {
                photos.add(java.util.Base64.getMimeDecoder().decode(orDefault(text(photo, "photo"), "")));
            }
            return photos;
        }
        return null;
    }

    /** Arguments: [port, default 8080] [data file, default stubs/server/inventory-data.xml]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        InventoryServer server = start(port, file);
        System.out.println("SOAP stand-in on http://127.0.0.1:" + server.getPort() + "/SmokConnector, data " + file);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/panel")) {
                panel(exchange);
                return;
            }
            Element operation;
            try (InputStream in = exchange.getRequestBody()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
                Element body = child(envelope, "Body");
                operation = body == null ? null : firstElement(body);
            } catch (Exception e) {
                operation = null;
            }
            Document answer = newDocument();
            String host = exchange.getRequestHeaders().getFirst("Host");
            Element content = operation == null ? null : answer(answer, operation, host);
            Element soapBody = answer.createElementNS(ENVELOPE, "S:Body");
            Element soapEnvelope = answer.createElementNS(ENVELOPE, "S:Envelope");
            soapEnvelope.appendChild(soapBody);
            answer.appendChild(soapEnvelope);
            if (content == null) {
                Element fault = answer.createElementNS(ENVELOPE, "S:Fault");
                add(fault, "faultcode", "S:Client");
                add(fault, "faultstring", operation == null ? "no SOAP request" : "unknown operation " + name(operation));
                soapBody.appendChild(fault);
            } else {
                soapBody.appendChild(content);
            }
            send(exchange, content == null ? 500 : 200, "text/xml; charset=utf-8", serialize(answer));
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    /** The operation's response element, or null for an operation the service does not have. */
    private Element answer(Document answer, Element request, String host) throws Exception {
        String operation = name(request);
        String resultName = RESULT_NAMES.get(operation);
        if (resultName == null) return null;
        Element wrapper = answer.createElementNS(NAMESPACE, "ns2:" + operation + "Response");
        Element result = answer.createElementNS(null, resultName);
        wrapper.appendChild(result);
        Element status = add(result, "status", String.valueOf(OK));
        try {
            if (operation.equals("login")) {
                login(request, result);
            } else {
                operate(operation, request, session(request), result, host);
            }
        } catch (Failure failure) {
            while (result.getLastChild() != status) result.removeChild(result.getLastChild());
            while (result.getAttributes().getLength() > 0) {
                result.removeAttributeNode((org.w3c.dom.Attr) result.getAttributes().item(0));
            }
            status.setTextContent(String.valueOf(failure.status));
            add(result, "resultInfo", failure.getMessage());
        }
        return wrapper;
    }

    private static final Map<String, String> RESULT_NAMES = new HashMap<>();

    static {
        String[] pairs = {"login", "LoginResult", "GetConfiguration", "CfgResult",
                "GetDictionary", "DictionaryResult", "GetTasks", "TasksResult", "GetTaskPGO", "PGOResult",
                "GetPGO", "PGOResult", "GetLoad", "LoadResult", "PutLoad", "PutLoadResult",
                "PutLoadCommission", "PutLoadCommissionResult", "PutPGO", "PutPGOResult",
                "AddNote", "PutNoteResult", "AddUserPosition", "PutPositionResult",
                "GetPGODeclarations", "PGODeclarationsResult", "GetPGOEstates", "PGOEstatesResult",
                "GetCapitaPanelAutoLogin", "CapitaPanelAutoLoginResult"};
        for (int i = 0; i < pairs.length; i += 2) RESULT_NAMES.put(pairs[i], pairs[i + 1]);
    }

    private void operate(String operation, Element request, Session session, Element result, String host)
            throws Failure {
        switch (operation) {
            case "GetConfiguration":
                for (Element value : children(child(data.getDocumentElement(), "configuration"), null)) {
                    result.appendChild(result.getOwnerDocument().importNode(value, true));
                }
                break;
            case "GetDictionary": {
                Element dictionary = byId(child(data.getDocumentElement(), "dictionaries"), "dictionary",
                        "id", required(request, "dictionary_id"));
                Element list = add(result, "DictionaryList", null);
                for (Element entry : children(dictionary, "entry")) {
                    Element item = add(list, "Dictionary", null);
                    item.setAttribute("id", entry.getAttribute("id"));
                    add(item, "value", entry.getTextContent());
                }
                break;
            }
            case "GetTasks": {
                Element list = add(result, "TasksList", null);
                for (Element route : routes(session)) {
                    Element task = add(list, "Task", null);
                    task.setAttribute("id", route.getAttribute("id"));
                    add(task, "name", route.getAttribute("name"));
                    // days_ago keeps a route current: its start is that many days before today
                    add(task, "start_date", route.hasAttribute("days_ago") ? java.time.LocalDate.now()
                            .minusDays(Long.parseLong(route.getAttribute("days_ago"))).toString() : route.getAttribute("start_date"));
                }
                break;
            }
            case "GetTaskPGO": {
                String taskId = required(request, "task_id");
                Element route = null;
                for (Element r : routes(session)) if (r.getAttribute("id").equals(taskId)) route = r;
                if (route == null) throw new Failure(ERR_PARAM, "no route " + taskId);
                List<Element> found = new ArrayList<>();
                for (Element ref : children(route, "pgo")) found.add(findPGO(ref.getAttribute("id"), null));
                pgoResult(result, found, found.size(), found.isEmpty() ? 0 : 1, true);
                break;
            }
            case "GetPGO":
                getPGO(request, result);
                break;
            case "GetLoad": {
                Element pgo = findPGO(text(request, "pgo_id"), text(request, "pgo_tmp_id"));
                Element list = add(result, "LoadList", null);
                for (Element load : loads(pgo)) list.appendChild(result.getOwnerDocument().importNode(load, true));
                Element info = add(result, "LoadInfo", null);
                add(info, "pgo_identifier", text(pgo, "pgo_identifier"));
                add(info, "client_identifier", text(pgo, "client_identifier"));
                break;
            }
            case "PutLoad": {
                Element list = child(request, "LoadList");
                if (list == null) throw new Failure(ERR_PARAM, "no LoadList");
                for (Element load : children(list, "Load")) storeLoad(load, false);
                break;
            }
            case "PutLoadCommission": {
                Element in = child(request, "Load");
                if (in == null) throw new Failure(ERR_PARAM, "no Load");
                Element stored = storeLoad(in, true);
                if (stored != null) {
                    add(result, "comm_id", stored.getAttribute("comm_id"));
                    add(result, "load_id", stored.getAttribute("id"));
                }
                break;
            }
            case "PutPGO": {
                Element list = child(request, "PGOList");
                if (list == null) throw new Failure(ERR_PARAM, "no PGOList");
                for (Element pgo : children(list, "PGO")) storePGO(pgo);
                break;
            }
            case "AddNote": {
                Element note = child(request, "note");
                if (note == null || text(note, "value") == null) throw new Failure(ERR_PARAM, "no note");
                if (text(note, "pgo_id") != null || text(note, "pgo_tmp_id") != null) {
                    findPGO(text(note, "pgo_id"), text(note, "pgo_tmp_id"));
                }
                if (text(note, "load_id") != null) findLoad(text(note, "load_id"));
                keep("notes", note, session);
                break;
            }
            case "AddUserPosition": {
                Element position = child(request, "position");
                if (position == null || child(position, "location") == null) {
                    throw new Failure(ERR_PARAM, "no position");
                }
                keep("positions", position, session);
                break;
            }
            case "GetPGODeclarations":
                copyList(findPGO(text(request, "pgo_id"), text(request, "pgo_tmp_id")), "DeclarationsList", result);
                break;
            case "GetPGOEstates":
                copyList(findPGO(required(request, "pgo_id"), null), "EstatesList", result);
                break;
            case "GetCapitaPanelAutoLogin": {
                String estateId = required(request, "estate_id");
                findEstate(estateId);
                add(result, "auto_login_url", "http://" + host + "/panel?estate=" + estateId
                        + "&uid=" + text(request, "uid"));
                break;
            }
            default:
                throw new IllegalStateException(operation);
        }
    }

    private void login(Element request, Element result) throws Failure {
        for (Element user : children(child(data.getDocumentElement(), "users"), "user")) {
            if (user.getAttribute("firm").equals(text(request, "firm"))
                    && user.getAttribute("login").equals(text(request, "login"))
                    && user.getAttribute("password").equals(text(request, "password"))) {
                String uid = UUID.randomUUID().toString();
                sessions.put(uid, new Session(user));
                add(result, "uid", uid);
                return;
            }
        }
        throw new Failure(ERR_LOGIN, "wrong firm, login or password");
    }

    private Session session(Element request) throws Failure {
        String uid = text(request, "uid");
        Session session = uid == null ? null : sessions.get(uid);
        long now = System.currentTimeMillis();
        if (session != null && now - session.lastUse > sessionMillis) {
            sessions.remove(uid);
            session = null;
        }
        if (session == null) throw new Failure(ERR_SESSION, "session unknown or expired, log in again");
        session.lastUse = now;
        return session;
    }

    /** The routes of the session's user: those naming no login or naming the user's. */
    private List<Element> routes(Session session) {
        List<Element> routes = new ArrayList<>();
        for (Element route : children(child(data.getDocumentElement(), "routes"), "route")) {
            String login = route.getAttribute("login");
            if (login.isEmpty() || login.equals(session.user.getAttribute("login"))) routes.add(route);
        }
        return routes;
    }

    private void getPGO(Element request, Element result) throws Failure {
        Element filter = child(request, "pgo_filter");
        Element advanced = filter == null ? null : child(filter, "advanced");
        List<Element> found = new ArrayList<>();
        for (Element pgo : children(pgos, "PGO")) {
            if (matches(pgo, filter, advanced)) found.add(pgo);
        }
        int page = Integer.parseInt(orDefault(text(request, "page_number"), "0"));
        String perPageText = text(request, "records_per_page");
        int perPage = perPageText == null ? Math.max(found.size(), 1) : Integer.parseInt(perPageText);
        if (page < 0 || perPage <= 0) throw new Failure(ERR_PARAM, "bad page");
        int from = Math.min(page * perPage, found.size());
        List<Element> shown = found.subList(from, Math.min(from + perPage, found.size()));
        pgoResult(result, shown, found.size(), (found.size() + perPage - 1) / perPage, false);
    }

    /** Fills a PGOResult; the PGOs carry their counted loads, and their LoadList when forTask. */
    private void pgoResult(Element result, List<Element> shown, int total, int pages, boolean forTask) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Poland"));
        result.setAttribute("pages_count", String.valueOf(pages));
        result.setAttribute("total_records", String.valueOf(total));
        result.setAttribute("sync_date", format.format(new Date()));
        Element list = add(result, "PGOList", null);
        for (Element pgo : shown) {
            Element copy = (Element) result.getOwnerDocument().importNode(pgo, true);
            for (String part : new String[]{"LoadList", "DeclarationsList", "EstatesList", "group_id"}) {
                Element inner = child(copy, part);
                if (inner != null && !(forTask && part.equals("LoadList"))) copy.removeChild(inner);
            }
            int withCode = 0;
            for (Element load : loads(pgo)) if (text(load, "code") != null) withCode++;
            add(copy, "loads", String.valueOf(loads(pgo).size()));
            add(copy, "loads_with_code", String.valueOf(withCode));
            list.appendChild(copy);
        }
    }

    /**
     * GetPGO's filter: code and rfid name one of the PGO's loads (case ignored); advanced narrows
     * by group, address parts (contained, case ignored), radius in metres around lat/lon, loads
     * without code, unapproved (no id), inventory date range, tags (1 a load with none, 2 and 3 a
     * load with any, 4 a load with both), name, building type and container number.
     */
    private boolean matches(Element pgo, Element filter, Element advanced) {
        if (filter == null) return true;
        String code = text(filter, "code");
        String rfid = text(filter, "rfid");
        if (code != null && !anyLoad(pgo, load -> code.equalsIgnoreCase(text(load, "code")))) return false;
        if (rfid != null && !anyLoad(pgo, load -> rfid.equalsIgnoreCase(text(load, "rfid_1"))
                || rfid.equalsIgnoreCase(text(load, "rfid_2")))) return false;
        if (advanced == null) return true;
        if (!same(text(advanced, "group_id"), text(pgo, "group_id"))) return false;
        if (!same(text(advanced, "type_filter"), text(pgo, "building_type_id"))) return false;
        if (!contains(text(pgo, "name"), text(advanced, "name_filter"))) return false;
        Element address = child(advanced, "address");
        Element pgoAddress = child(pgo, "address");
        if (address != null) {
            if (!contains(pgoAddress == null ? null : pgoAddress.getAttribute("full"), orDefault(address.getAttribute("full"), null))) {
                return false;
            }
            for (Element part : children(address, null)) {
                if (!contains(pgoAddress == null ? null : text(pgoAddress, name(part)), text(address, name(part)))) return false;
            }
        }
        Element distance = child(advanced, "distance_to");
        if (distance != null && text(advanced, "distance_to") != null && distance.hasAttribute("lat")
                && distance.hasAttribute("lon")) {
            Element location = child(pgo, "location");
            if (location == null || metres(distance, location) > Double.parseDouble(text(advanced, "distance_to"))) {
                return false;
            }
        }
        if ("true".equals(text(advanced, "containers_without_code"))
                && anyLoad(pgo, load -> text(load, "code") != null)) return false;
        if ("true".equals(text(advanced, "unapproved")) && Long.parseLong(orDefault(pgo.getAttribute("id"), "0")) > 0) {
            return false;
        }
        String date = orDefault(text(pgo, "last_inventory_date"), "");
        String before = text(advanced, "inventoried_before");
        String after = text(advanced, "inventoried_after");
        if (before != null && (date.isEmpty() || date.compareTo(before) > 0)) return false;
        if (after != null && (date.isEmpty() || date.compareTo(after) < 0)) return false;
        String tags = orDefault(text(advanced, "rfid_filter"), "0");
        if (tags.equals("1") && !anyLoad(pgo, load -> text(load, "rfid_1") == null && text(load, "rfid_2") == null)) {
            return false;
        }
        if ((tags.equals("2") || tags.equals("3"))
                && !anyLoad(pgo, load -> text(load, "rfid_1") != null || text(load, "rfid_2") != null)) return false;
        if (tags.equals("4") && !anyLoad(pgo, load -> text(load, "rfid_1") != null && text(load, "rfid_2") != null)) {
            return false;
        }
        String number = text(advanced, "container_number");
        return number == null || anyLoad(pgo, load -> number.equals(text(load, "container_number")));
    }

    private interface LoadTest {
        boolean test(Element load);
    }

    private boolean anyLoad(Element pgo, LoadTest test) {
        for (Element load : loads(pgo)) if (test.test(load)) return true;
        return false;
    }

    private static boolean same(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }

    private static boolean contains(String value, String wanted) {
        return wanted == null || (value != null && value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT)));
    }

    private static double metres(Element from, Element to) {
        double lat1 = Math.toRadians(Double.parseDouble(from.getAttribute("lat")));
        double lat2 = Math.toRadians(Double.parseDouble(to.getAttribute("lat")));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(to.getAttribute("lon")) - Double.parseDouble(from.getAttribute("lon")));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * Stores a Load of PutLoad or PutLoadCommission: updates the load named by id, or adds a new
     * one (with a new id) to the PGO named by pgo_id or pgo_tmp_id, or to data's LoadList when it
     * names neither; remove=true deletes it. A commission load always gets a comm_id. Returns the
     * stored load, or null once removed.
     */
    private Element storeLoad(Element in, boolean commission) throws Failure {
        String id = text(in, "id");
        Element stored = id == null ? null : findLoad(id);
        if ("true".equals(text(in, "remove"))) {
            if (stored == null) throw new Failure(ERR_PARAM, "no load to remove");
            stored.getParentNode().removeChild(stored);
            return null;
        }
        if (stored == null) {
            // a load that names no PGO is kept under data's own LoadList
            Element pgo = text(in, "pgo_id") == null && text(in, "pgo_tmp_id") == null
                    ? data.getDocumentElement() : findPGO(text(in, "pgo_id"), text(in, "pgo_tmp_id"));
            Element list = child(pgo, "LoadList");
            if (list == null) list = add(pgo, "LoadList", null);
            stored = add(list, "Load", null);
            stored.setAttribute("id", String.valueOf(nextId++));
        }
        String commId = text(in, "comm_id");
        if (commId != null) stored.setAttribute("comm_id", commId);
        else if (commission && stored.getAttribute("comm_id").isEmpty()) stored.setAttribute("comm_id", String.valueOf(nextId++));
        copyFields(in, stored, "id", "pgo_id", "pgo_tmp_id", "comm_id", "task_id", "remove");
        return stored;
    }

    /** PutPGO: updates the PGO named by id, or adds a new unapproved one (a tmp_id, no id). */
    private void storePGO(Element in) throws Failure {
        String id = text(in, "id");
        Element stored = id == null ? null : findPGO(id, null);
        if ("true".equals(text(in, "remove"))) {
            if (stored == null) throw new Failure(ERR_PARAM, "no PGO to remove");
            pgos.removeChild(stored);
            return;
        }
        if (stored == null) {
            stored = add(pgos, "PGO", null);
            stored.setAttribute("tmp_id", String.valueOf(nextId++));
        }
        copyFields(in, stored, "id", "remove");
        Element type = child(stored, "building_type_id");
        // the app sends -1 for the blank building type
        if (type != null && Long.parseLong(type.getTextContent().trim()) <= 0) stored.removeChild(type);
        add(stored, "is_modified", "true");
    }

    /** Sets each child of in on target (replacing one of the same name); inventory_date becomes last_inventory_date. */
    private void copyFields(Element in, Element target, String... skipped) {
        List<String> skip = java.util.Arrays.asList(skipped);
        for (Element field : children(in, null)) {
            if (skip.contains(name(field))) continue;
            String targetName = name(field).equals("inventory_date") ? "last_inventory_date" : name(field);
            Element old = child(target, targetName);
            if (old != null) target.removeChild(old);
            Element copy = target.getOwnerDocument().createElementNS(null, targetName);
            for (int i = 0; i < field.getAttributes().getLength(); i++) {
                Node attribute = field.getAttributes().item(i);
                if (!XMLNS.equals(attribute.getNamespaceURI())) copy.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
            }
            for (Element part : children(field, null)) copy.appendChild(target.getOwnerDocument().importNode(part, true));
            if (children(field, null).isEmpty()) copy.setTextContent(field.getTextContent());
            Element before = child(target, "LoadList");
            target.insertBefore(copy, before);
        }
    }

    /** Keeps a note or position, with the user who sent it, under data's notes or positions. */
    private void keep(String listName, Element item, Session session) {
        Element copy = (Element) data.importNode(item, true);
        copy.setAttribute("login", session.user.getAttribute("login"));
        child(data.getDocumentElement(), listName).appendChild(copy);
    }

    private void copyList(Element pgo, String listName, Element result) {
        Element list = child(pgo, listName);
        result.appendChild(list == null ? element(result, listName, null) : result.getOwnerDocument().importNode(list, true));
    }

    /** The PGO with this id, or else with this tmp_id; a Failure when there is none. */
    private Element findPGO(String id, String tmpId) throws Failure {
        for (Element pgo : children(pgos, "PGO")) {
            if (id != null ? pgo.getAttribute("id").equals(id) : tmpId != null && pgo.getAttribute("tmp_id").equals(tmpId)) {
                return pgo;
            }
        }
        throw new Failure(ERR_PARAM, "no PGO " + (id != null ? id : "tmp " + tmpId));
    }

    private Element findLoad(String id) throws Failure {
        for (Element pgo : children(pgos, "PGO")) {
            for (Element load : loads(pgo)) if (load.getAttribute("id").equals(id)) return load;
        }
        throw new Failure(ERR_PARAM, "no load " + id);
    }

    private Element findEstate(String id) throws Failure {
        for (Element pgo : children(pgos, "PGO")) {
            Element list = child(pgo, "EstatesList");
            if (list == null) continue;
            for (Element estate : children(list, null)) if (estate.getAttribute("id").equals(id)) return estate;
        }
        throw new Failure(ERR_PARAM, "no estate " + id);
    }

    private List<Element> loads(Element pgo) {
        Element list = child(pgo, "LoadList");
        return list == null ? new ArrayList<>() : children(list, "Load");
    }

    /** The page an auto-login URL opens: the estate's name, for a live session. */
    private void panel(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        Session session = sessions.get(query.get("uid"));
        try {
            if (session == null) throw new Failure(ERR_SESSION, "no session");
            Element estate = findEstate(query.get("estate"));
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>"
                    + escape(orDefault(text(estate, "name"), "")) + "</h1></body></html>");
        } catch (Failure failure) {
            send(exchange, 403, "text/plain; charset=utf-8", failure.getMessage());
        }
    }

    // XML helpers

    private static Element byId(Element parent, String childName, String attribute, String value) throws Failure {
        for (Element element : children(parent, childName)) if (element.getAttribute(attribute).equals(value)) return element;
        throw new Failure(ERR_PARAM, "no " + childName + " " + value);
    }

    private static String required(Element request, String name) throws Failure {
        String value = text(request, name);
        if (value == null) throw new Failure(ERR_PARAM, name + " missing");
        return value;
    }

    static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(name(node)))) list.add((Element) node);
        }
        return list;
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element firstElement(Element parent) {
        return child(parent, null);
    }

    /** The trimmed text of the named child, or null when it is missing or empty. */
    static String text(Element parent, String name) {
        Element child = child(parent, name);
        String text = child == null ? null : child.getTextContent().trim();
        return text == null || text.isEmpty() ? null : text;
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static Element element(Element owner, String name, String text) {
        Element element = owner.getOwnerDocument().createElementNS(null, name);
        if (text != null) element.setTextContent(text);
        return element;
    }

    /** Appends a child element, with text unless null. */
    private static Element add(Element parent, String name, String text) {
        return (Element) parent.appendChild(element(parent, name, text));
    }

    /** Drops the data file's indentation, so that copies of its elements carry none. */
    private static void dropBlankText(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()
                    || child.getNodeType() == Node.COMMENT_NODE) {
                node.removeChild(child);
            } else {
                dropBlankText(child);
            }
            child = next;
        }
    }

    private static long maxId(Element element) {
        long max = 0;
        for (String attribute : new String[]{"id", "tmp_id", "comm_id"}) {
            String value = element.getAttribute(attribute);
            if (value.matches("\\d+")) max = Math.max(max, Long.parseLong(value));
        }
        for (Element child : children(element, null)) max = Math.max(max, maxId(child));
        return max;
    }

    private static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    private static String serialize(Document document) throws Exception {
        javax.xml.transform.Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
