package backend;

import com.google.gson.Gson;
import com.pellalio.vcs.Models.ImBody;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's data, held in memory: the accounts, friendships and groups read from data.json,
 * the avatar images at the accounts' paths under data.json's folder, every instant message sent
 * through the register service and the call-back requests of the REST API, which changes the
 * friendships and groups too.
 */
public class Store {

    public static class Account {
        public String id;
        public String username;
        public String password;
        public String name;
        public String avatar;
    }

    public static class Group {
        public String id;
        public String name;
        public String owner;
        public List<String> members = new ArrayList<>();
    }

    public List<Account> accounts = new ArrayList<>();
    /** Pairs of account ids. */
    public List<List<String>> friends = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
    /** Every message, oldest first. */
    public final transient List<ImBody> messages = new ArrayList<>();
    /** The order ids of the call-back requests, in the order they came. */
    public final transient List<String> backDials = new ArrayList<>();
    /** The avatar images by the path that data.json gives. */
    public final transient Map<String, byte[]> avatars = new HashMap<>();

    public static Store load(Path file) throws IOException {
        Store store = new Gson().fromJson(Files.readString(file), Store.class);
        for (Account account : store.accounts) {
            store.avatars.put(account.avatar, Files.readAllBytes(file.resolveSibling(account.avatar.substring(1))));
        }
        return store;
    }

    public synchronized Account account(String id) {
        for (Account account : accounts) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    public synchronized Group group(String id) {
        for (Group group : groups) {
            if (group.id.equals(id)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Keeps the message with its sender's id (or a new one) and the time it arrived, in seconds.
     */
    public synchronized ImBody addMessage(ImBody body) {
        ImBody.Builder stored = body.toBuilder().setCreatedAt(System.currentTimeMillis() / 1000);
        if (body.getId().isEmpty()) {
            stored.setId(UUID.randomUUID().toString());
        }
        ImBody message = stored.build();
        messages.add(message);
        return message;
    }
}
