/*
 * A local stand-in for the vendor's web API (api.vendor.example, vendor.example/media and
 * www.vendor.example/media), so that the desktop program's online source can be run and tested
 * without the vendor's servers: point the program at it with -Dsolrino.server=http://127.0.0.1:<port>.
 * It serves on loopback, with the JDK's HTTP server and Jackson, the endpoints the program calls
 * (those SolrinoApiClient and ApiUrlHelper call), each answer computed from a catalogue folder:
 *   <catalogue>/<library name>/<uid>.wav      original clip (a subfolder is a library, ids 1.. by name)
 *                              <uid>.csv      header line, then one row: category,subcategory,description
 *                              <uid>.mp3      fast preview        <uid>.hq.mp3   high-quality preview
 *                              <uid>.ch<N>.mp3  fast preview of channel N (multi-channel clips)
 * The registration endpoint stands for the licence server and always refuses.
 * Start: java -jar api-server-stub-<version>-all.jar <port, 0 = any free> <catalogue folder> [version answered by check_update]
 */
package com.solrino.stubs.apiserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrino.common.SearchUtils;
import com.solrino.web.dto.AppUpdateQueryApiRequest;
import com.solrino.web.dto.AppUpdateQueryApiResponse;
import com.solrino.web.dto.AudioCategory;
import com.solrino.web.dto.AudioClip;
import com.solrino.web.dto.AudioLibrary;
import com.solrino.web.dto.AudioLibrarySearchResult;
import com.solrino.web.dto.MediaSearchCriteria;
import com.solrino.web.dto.MediaSearchResult;
import com.solrino.web.dto.RegisterProductApiRequest;
import com.solrino.web.dto.RegisterProductApiResponse;
import com.solrino.web.dto.SoundChannel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ApiServerStub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String API = "/api/v1/";

    private record Clip(int no, File wav, AudioClip dto) {}
    private record Reply(int status, String type, byte[] body) {}

    private final Map<String, Clip> clips = new LinkedHashMap<>();          // by uid, in library/file order
    private final List<AudioLibrary> libraries = new ArrayList<>();
    private final List<AudioCategory> roots = new ArrayList<>();
    private final Map<String, List<AudioCategory>> subcategories = new HashMap<>(); // by parent name
    private final String version;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <port, 0 = any free> <catalogue folder> [version answered by check_update, default 1.1.2]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "1.1.2");
        System.out.println("API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    /** Loads the catalogue and serves it on loopback; port 0 picks a free port (see getAddress()). */
    public static HttpServer start(int port, File catalogue, String version) throws Exception {
        ApiServerStub stub = new ApiServerStub(catalogue, version);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private ApiServerStub(File catalogue, String version) throws Exception {
        this.version = version;
        File[] dirs = catalogue.listFiles(f -> f.isDirectory() && !f.isHidden());
        if (dirs == null) throw new FileNotFoundException("no catalogue folder " + catalogue);
        Arrays.sort(dirs);
        TreeMap<String, TreeSet<String>> tree = new TreeMap<>();
        for (File dir : dirs) {
            File[] wavs = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".wav"));
            Arrays.sort(wavs);
            AudioLibrary lib = new AudioLibrary();
            lib.setId(libraries.size() + 1);
            lib.setName(dir.getName());
            lib.setAudioclipCount(wavs.length);
            libraries.add(lib);
            for (File wav : wavs) {
                String uid = wav.getName().substring(0, wav.getName().length() - 4);
                String[] csv = readCsv(new File(dir, uid + ".csv"));
                AudioFileFormat ff = AudioSystem.getAudioFileFormat(wav);
                AudioFormat f = ff.getFormat();
                AudioClip a = new AudioClip();
                a.setUid(uid);
                a.setLibraryId(lib.getId());
                a.setCategory(csv[0]);
                a.setSubcategory(csv[0] == null ? null : csv[1]);
                a.setDescription(csv[2]);
                a.setDuration((int) Math.round(ff.getFrameLength() * 1000.0 / f.getFrameRate()));
                a.setChannels((byte) f.getChannels());
                a.setBitDepth(f.getSampleSizeInBits());
                a.setSampleRate((int) f.getSampleRate());
                a.setFilename(wav.getName());
                if (clips.put(uid, new Clip(clips.size() + 1, wav, a)) != null) throw new IllegalStateException("duplicate uid " + uid);
                if (a.getCategory() != null) {
                    tree.computeIfAbsent(a.getCategory(), k -> new TreeSet<>()).addAll(Stream.ofNullable(a.getSubcategory()).toList());
                }
            }
        }
        // ids: root categories 1.. by name, then their subcategories; 0 = NOT CATEGORIZED
        Map<String, Integer> ids = new HashMap<>();
        tree.forEach((name, subs) -> roots.add(category(roots.size() + 1, name, 0, subs.size())));
        int id = roots.size();
        for (AudioCategory root : roots) {
            List<AudioCategory> list = new ArrayList<>();
            ids.put(root.getName(), root.getId());
            for (String sub : tree.get(root.getName())) {
                list.add(category(++id, sub, root.getId(), 0));
                ids.put(root.getName() + '\0' + sub, id);
            }
            subcategories.put(root.getName(), list);
        }
        if (clips.values().stream().anyMatch(c -> c.dto.getCategory() == null)) {
            roots.add(category(AudioCategory.NO_CATEGORY.getId(), AudioCategory.NO_CATEGORY.getName(), 0, 0));
        }
        for (Clip c : clips.values()) {
            c.dto.setCategoryId(ids.get(c.dto.getCategory()));
            c.dto.setSubcategoryId(ids.get(c.dto.getCategory() + '\0' + c.dto.getSubcategory()));
        }
    }

    private static AudioCategory category(int id, String name, int parentId, int subcategoryCount) {
        AudioCategory c = new AudioCategory();
        c.setId(id);
        c.setName(name);
        c.setParentId(parentId);
        c.setSubcategoryCount(subcategoryCount);
        return c;
    }

    /** category,subcategory,description: the first row after an optional header; "" quotes a quote, empty = null. */
    private static String[] readCsv(File csv) throws IOException {
        String[] fields = new String[3];
        if (!csv.exists()) return fields;
        List<String> rows = Files.readAllLines(csv.toPath()).stream().filter(l -> !l.isBlank())
                .filter(l -> !l.trim().equalsIgnoreCase("category,subcategory,description")).toList();
        if (rows.isEmpty()) return fields;
        String[] cells = rows.get(0).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        for (int i = 0; i < Math.min(3, cells.length); i++) {
            String s = cells[i].trim();
            if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1).replace("\"\"", "\"");
            fields[i] = s.isEmpty() ? null : s;
        }
        return fields;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), ex.getRequestBody());
        } catch (NoSuchElementException e) {
            reply = text(404, e.getMessage());
        } catch (IllegalArgumentException | JsonProcessingException e) { // bad numbers, bad JSON bodies
            reply = text(400, e.toString());
        } catch (Exception e) {
            reply = text(500, e.toString());
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> q, InputStream body) throws Exception {
        Matcher m;
        String get = "GET".equals(method) ? path : "", post = "POST".equals(method) ? path : "";
        if (get.equals(API + "libraries")) {
            AudioLibrarySearchResult r = new AudioLibrarySearchResult();
            r.setPageSize(libraries.size());
            r.setItems(libraries);
            r.setTotalItems(clips.size()); // the program shows it as the source's clip count ("AcmeAudio(N)"), as the local source does
            return json(200, r);
        } else if (get.equals(API + "categories")) {
            return json(200, q.containsKey("parentCategory") ? subcategories.getOrDefault(q.get("parentCategory"), List.of()) : roots);
        } else if (post.equals(API + "audioclips")) {
            return json(200, search(JSON.readValue(body, MediaSearchCriteria.class)));
        } else if (get.equals(API + "sound_channels")) {
            Clip c = clips.get(q.get("uid"));
            List<SoundChannel> list = new ArrayList<>();
            for (int ch = 1; c != null && ch <= c.dto.getChannels(); ch++) {
                SoundChannel sc = new SoundChannel();
                sc.setId(c.no * 100 + ch); // id of that channel's preview: /media/channelfastpreview/<id>/<channel>
                sc.setChannel((byte) ch);
                list.add(sc);
            }
            return json(200, list);
        } else if ((m = Pattern.compile("/media/fastpreview/Vendor-Preview-(.+)\\.mp3").matcher(get)).matches()) {
            return file(beside(clip(m.group(1)), ".mp3"), "audio/mpeg");
        } else if ((m = Pattern.compile(API + "high_quality_previews/(.+)").matcher(get)).matches()) {
            return file(beside(clip(m.group(1)), ".hq.mp3"), "audio/mpeg");
        } else if ((m = Pattern.compile("/media/channelfastpreview/(\\d+)/(-?\\d+)").matcher(get)).matches()) {
            int id = Integer.parseInt(m.group(1)), ch = Integer.parseInt(m.group(2));
            Clip c = clips.values().stream().filter(x -> x.no == id / 100).findFirst().orElseThrow(() -> new NoSuchElementException("no channel preview " + id));
            if (ch != -1 && (ch < 1 || ch > c.dto.getChannels())) throw new NoSuchElementException("no channel " + ch + " in " + c.dto.getUid());
            return file(beside(c, ch == -1 || c.dto.getChannels() == 1 ? ".mp3" : ".ch" + ch + ".mp3"), "audio/mpeg");
        } else if ((m = Pattern.compile(API + "audio/(.+)").matcher(get)).matches()) {
            Clip c = clip(m.group(1));
            return q.isEmpty() ? file(c.wav, "audio/wav") : new Reply(200, "audio/wav", cut(c.wav, q));
        } else if (post.equals(API + "check_update")) {
            JSON.readValue(body, AppUpdateQueryApiRequest.class);
            AppUpdateQueryApiResponse r = new AppUpdateQueryApiResponse();
            r.setSuccess(true);
            r.setVersion(version);
            r.setDownloadUrl("https://www.vendor.example/download");
            return json(200, r);
        } else if (post.equals(API + "licensing/register")) {
            RegisterProductApiRequest r = JSON.readValue(body, RegisterProductApiRequest.class);
            String msg = !r.isValid() ? (r.getReqType() == 2 ? RegisterProductApiResponse.MESSAGE_ERROR_INVALID_REQUEST_TRIALEXT : RegisterProductApiResponse.MESSAGE_ERROR_INVALID_REQUEST)
                    : r.getReqType() == 1 ? RegisterProductApiResponse.MESSAGE_ERROR_TRIAL_NOT_ALLOWED : RegisterProductApiResponse.MESSAGE_ERROR_LICENSE_ISSUE;
            return json(r.isValid() ? 403 : 400, new RegisterProductApiResponse(false, msg));
        }
        throw new NoSuchElementException("no endpoint " + method + " " + path);
    }

    private MediaSearchResult search(MediaSearchCriteria c) {
        Stream<AudioClip> s = clips.values().stream().map(Clip::dto)
                .filter(a -> c.getLibraryId() == null || c.getLibraryId().equals(a.getLibraryId()))
                .filter(a -> !c.isNocategory() || a.getCategory() == null)
                .filter(a -> matches(a.getCategory(), a.getCategoryId(), c.getCategory(), c.getCategoryId(), c.getCategoryCompare()))
                .filter(a -> matches(a.getSubcategory(), a.getSubcategoryId(), c.getSubcategory(), c.getSubcategoryId(), c.getSubcategoryCompare()))
                .filter(a -> isBlank(c.getKeyword()) || matchesKeywords(a, c.getKeyword()))
                .filter(a -> isBlank(c.getKeywordNotContaining()) || !matchesKeywords(a, c.getKeywordNotContaining()));
        if (c.getOrderBy() != null) {
            Comparator<AudioClip> order = (x, y) -> compare(JSON.convertValue(x, Map.class).get(c.getOrderBy()), JSON.convertValue(y, Map.class).get(c.getOrderBy()));
            s = s.sorted(c.isDescendingOrder() ? order.reversed() : order); // an unknown column leaves the catalogue order
        }
        List<AudioClip> all = s.collect(Collectors.toList());
        int size = c.getPageSize() > 0 ? c.getPageSize() : Math.max(all.size(), 1);
        int from = (int) Math.min((long) (c.getPageNumber() - 1) * size, all.size());
        MediaSearchResult r = new MediaSearchResult();
        r.setPageNumber(c.getPageNumber());
        r.setPageSize(c.getPageSize());
        r.setTotalItems(all.size());
        r.setItems(new ArrayList<>(all.subList(from, Math.min(from + size, all.size()))));
        return r;
    }

    /** By name when the criteria name one ("contains": case-insensitive part of it, else equal), else by id. */
    private static boolean matches(String name, Integer id, String wantedName, Integer wantedId, String compare) {
        if (wantedName != null) {
            return name != null && ("contains".equals(compare) ? name.toLowerCase().contains(wantedName.toLowerCase()) : name.equals(wantedName));
        }
        return wantedId == null || wantedId.equals(id);
    }

    /** As the local source (LDAudioclipSpecs): every item, at a word start of description or filename; quoted = case-sensitive, '-' = must not match. */
    private static boolean matchesKeywords(AudioClip a, String keywords) {
        for (SearchUtils.SearchItem item : SearchUtils.parseKeywords(keywords)) {
            String kw = item.isExact() ? item.getKeyword() : item.getKeyword().toLowerCase();
            Pattern p = Pattern.compile(SearchUtils.getRegexPatternForKeyword(Pattern.quote(kw), true));
            boolean found = Stream.of(a.getDescription(), a.getFilename()).filter(Objects::nonNull)
                    .anyMatch(t -> p.matcher(item.isExact() ? t : t.toLowerCase()).find());
            if (found == item.isNegative()) return false;
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object x, Object y) {
        if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
        if (x instanceof Number && y instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        if (x instanceof String && y instanceof String) return ((String) x).compareToIgnoreCase((String) y);
        return ((Comparable) x).compareTo(y);
    }

    /** The frames from startMillis to endMillis (default: start, end) of one 1-based channel (default: all), as a WAV. */
    private static byte[] cut(File wav, Map<String, String> q) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat f = in.getFormat();
            byte[] pcm = in.readAllBytes();
            int frameSize = f.getFrameSize(), frames = pcm.length / frameSize, sampleSize = frameSize / f.getChannels();
            int from = frame(q.get("startMillis"), f, 0, frames), to = frame(q.get("endMillis"), f, frames, frames);
            int ch = q.containsKey("channel") ? Integer.parseInt(q.get("channel")) : 0;
            if (from >= to || ch < 0 || ch > f.getChannels()) throw new IllegalArgumentException("empty cut or no such channel: " + q);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = from; i < to; i++) {
                if (ch == 0) out.write(pcm, i * frameSize, frameSize);
                else out.write(pcm, i * frameSize + (ch - 1) * sampleSize, sampleSize);
            }
            AudioFormat cutFormat = ch == 0 ? f : new AudioFormat(f.getEncoding(), f.getSampleRate(), f.getSampleSizeInBits(), 1, sampleSize, f.getFrameRate(), f.isBigEndian());
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(out.toByteArray()), cutFormat, to - from), AudioFileFormat.Type.WAVE, file);
            return file.toByteArray();
        }
    }

    private static int frame(String millis, AudioFormat f, int dflt, int frames) {
        if (millis == null) return dflt;
        long frame = Math.round(Double.parseDouble(millis) * f.getFrameRate() / 1000.0);
        return (int) Math.max(0, Math.min(frames, frame));
    }

    private Clip clip(String uid) {
        Clip c = clips.get(uid);
        if (c == null) throw new NoSuchElementException("no clip " + uid);
        return c;
    }

    private static File beside(Clip c, String suffix) {
        return new File(c.wav.getParentFile(), c.dto.getUid() + suffix);
    }

    private static Reply file(File f, String type) throws IOException {
        if (!f.isFile()) throw new NoSuchElementException("no file " + f.getName());
        return new Reply(200, type, Files.readAllBytes(f.toPath()));
    }

    private static Reply json(int status, Object o) throws IOException {
        return new Reply(status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(o));
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=UTF-8", String.valueOf(s).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
