package backend;

import com.google.gson.Gson;
import com.pellalio.vcs.Models.ImBody;
import com.pellalio.vcs.Models.ImDstType;
import com.pellalio.vcs.Models.MessageType;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app's REST API: the form posts of VideoRequest and the chat screens, answered with JSON over
 * the same Store as the register service. A login hands out a new token for its account; the
 * other calls name their account by that token, and without a known one answer code 401. An
 * uploaded file is kept in memory and served at /files/(name) on this server, the avatars at
 * /files/avatar/(name). Paths it doesn't know answer HTTP 404.
 */
class RestService {

    private final Store store;
    /** Where this server is reached, for the URLs of uploaded files. */
    private final String base;
    private final Map<String, String> accountOfToken = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Gson gson = new Gson();
    private int nextGroupId;

    RestService(Store store, String base) {
        this.store = store;
        this.base = base;
        nextGroupId = store.groups.stream().mapToInt(group -> Integer.parseInt(group.id)).max().orElse(2000) + 1;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object answer;
        String type = "application/json";
        synchronized (store) {
            if (path.startsWith("/files/")) {
                answer = path.startsWith("/files/avatar/") ? store.avatars.get(path) : files.get(path.substring(7));
                type = URLConnection.guessContentTypeFromName(path);
            } else if (path.equals("/vcs/chat/upload")) {
                answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                answer = answer(path, form(new String(body, StandardCharsets.UTF_8)));
            }
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(answer == null ? new byte[0] : out);
        }
    }

    private Object answer(String path, Map<String, String> form) {
        if (path.equals("/vcs/login")) {
            return login(form.get("account"), form.get("password"));
        } else if (path.equals("/vcs/group/notice")) {
            return code(0);
        }
        String me = accountOfToken.get(form.get("token"));
        if (me == null) {
            return path.startsWith("/vcs/") ? code(401) : null;
        }
        Store.Group group = store.group(form.getOrDefault("groupId", ""));
        boolean member = group != null && group.members.contains(me);
        boolean owner = member && group.owner.equals(me);
        switch (path) {
            case "/vcs/friend/list":
                return friends(me);
            case "/vcs/friend/add":
                return addFriend(me, form.get("friendId"));
            case "/vcs/group/list":
                return groups(me);
            case "/vcs/group/create":
                return createGroup(me, form.get("name"), form.get("members"));
            case "/vcs/group/members":
                return member ? members(group) : code(403);
            case "/vcs/group/rename":
                if (owner && form.containsKey("name")) {
                    group.name = form.get("name");
                }
                return code(owner ? 200 : 403);
            case "/vcs/group/quit":
                if (member) {
                    // a new list: the register service may be fanning a message out over the old one
                    List<String> members = new ArrayList<>(group.members);
                    members.remove(me);
                    group.members = members;
                }
                return code(member ? 200 : 403);
            case "/vcs/group/dissolve":
                if (owner) {
                    store.groups.remove(group);
                }
                return code(owner ? 200 : 403);
            case "/vcs/chat/messages":
                return messages(me, form);
            case "/vcs/call/back_dial":
                store.backDials.add(form.get("orderId"));
                return code(200);
            default:
                return null;
        }
    }

    private Object login(String username, String password) {
        for (Store.Account account : store.accounts) {
            if (account.username.equals(username) && account.password.equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                accountOfToken.put(token, account.id);
                return ok(Map.of("token", token, "account", Map.of("id", account.id, "name", account.name)));
            }
        }
        return code(401);
    }

    /** Sorted by letter, the upper-cased first letter of the name. */
    private Object friends(String me) {
        List<Map<String, String>> items = new ArrayList<>();
        for (List<String> pair : store.friends) {
            if (pair.contains(me)) {
                Store.Account friend = store.account(pair.get(pair.get(0).equals(me) ? 1 : 0));
                items.add(Map.of("id", friend.id, "username", friend.name, "avatar", friend.avatar,
                        "letter", friend.name.substring(0, 1).toUpperCase()));
            }
        }
        items.sort((a, b) -> (a.get("letter") + a.get("username")).compareTo(b.get("letter") + b.get("username")));
        return ok(Map.of("items", items));
    }

    private Object addFriend(String me, String friendId) {
        if (store.account(friendId) == null || friendId.equals(me)) {
            return code(400);
        }
        for (List<String> pair : store.friends) {
            if (pair.contains(me) && pair.contains(friendId)) {
                return code(200);
            }
        }
        store.friends.add(List.of(me, friendId));
        return code(200);
    }

    private Object groups(String me) {
        List<Map<String, String>> items = new ArrayList<>();
        for (Store.Group group : store.groups) {
            if (group.members.contains(me)) {
                items.add(Map.of("id", group.id, "name", group.name, "account_id", group.owner));
            }
        }
        return ok(Map.of("items", items));
    }

    /** The creator owns the group and is its first member; ids of no account are left out. */
    private Object createGroup(String me, String name, String members) {
        if (name == null || name.isBlank() || members == null) {
            return code(400);
        }
        Set<String> ids = new LinkedHashSet<>(List.of(me));
        for (String id : members.split(",")) {
            if (store.account(id) != null) {
                ids.add(id);
            }
        }
        Store.Group group = new Store.Group();
        group.id = String.valueOf(nextGroupId++);
        group.name = name;
        group.owner = me;
        group.members = new ArrayList<>(ids);
        store.groups.add(group);
        return code(200);
    }

    private Object members(Store.Group group) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String id : group.members) {
            Store.Account account = store.account(id);
            list.add(Map.of("id", id, "username", account.name, "avatar", account.avatar));
        }
        return Map.of("code", 0, "data", Map.of("list", list));
    }

    /**
     * A page of the chat with an account (type 0) or of a group (type 1), newest first; a picture
     * is type 2 with its URL, any other message type 1.
     */
    private Object messages(String me, Map<String, String> form) {
        String target = form.getOrDefault("targetId", "");
        boolean ofGroup = "1".equals(form.get("type"));
        Store.Group group = store.group(target);
        if (ofGroup && (group == null || !group.members.contains(me))) {
            return code(403);
        }
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(form.getOrDefault("limit", "15"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = store.messages.size() - 1; i >= 0 && items.size() < limit; i--) {
            ImBody message = store.messages.get(i);
            boolean inChat = ofGroup
                    ? message.getDstType() == ImDstType.IDT_Group && message.getDstId().equals(target)
                    : message.getDstType() == ImDstType.IDT_Account
                    && (message.getSrcId().equals(me) && message.getDstId().equals(target)
                    || message.getSrcId().equals(target) && message.getDstId().equals(me));
            if (inChat && offset-- <= 0) {
                items.add(Map.of("src_id", message.getSrcId(), "message", message.getMessage(),
                        "type", message.getType() == MessageType.MT_Picture ? 2 : 1, "created_at", message.getCreatedAt()));
            }
        }
        return ok(Map.of("items", items));
    }

    /** Keeps the part "file" of a multipart body under a new name with the file's extension. */
    private Object upload(String contentType, byte[] body) {
        String boundary = contentType == null ? "" : contentType.replaceFirst(".*boundary=", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        if (boundary.isEmpty() || part < 0) {
            return code(400);
        }
        String filename = text.substring(part, text.indexOf("\r\n", part)).replaceFirst(".*filename=\"([^\"]*)\".*", "$1");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        String name = UUID.randomUUID() + (filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : "");
        files.put(name, Arrays.copyOfRange(body, start, end));
        return ok(Map.of("url", base + "/files/" + name));
    }

    /** The fields of a form body. */
    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, Object> code(int code) {
        return Map.of("code", code);
    }

    private static Map<String, Object> ok(Object data) {
        return Map.of("code", 200, "data", data);
    }
}
