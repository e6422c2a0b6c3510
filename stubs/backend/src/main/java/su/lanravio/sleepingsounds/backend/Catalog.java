// Replacement for the app's backend, for local runs and tests: the server's state (seeded categories, packs, songs, counts, favorites).
package su.lanravio.sleepingsounds.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All of one server's data; a fresh instance per server start. Every method is synchronized. */
final class Catalog {

    static final class Category {
        long id;
        String name;
        String fileName;     // set for categories made through the admin form
        transient byte[] csv; // the uploaded CSV, kept in memory only
        String createdAt;
    }

    static final class Song {
        long id;
        long packId;
        String name;
        long length;
        String ext;
        String mimeType;
        long fileSize;
        String fileName;
    }

    static final class Pack {
        long id;
        String name;
        List<Long> categories = new ArrayList<>();
        String firstCategory;
        String description;
        int duration;
        boolean payable;
        String skuId;
        String mood;
        String dreams;
        List<Song> songs = new ArrayList<>();
        int views;
        int sleeping;
    }

    private static final class Seed {
        List<Category> categories;
        List<Pack> packs;
    }

    private final Map<Long, Category> categories = new LinkedHashMap<>();
    private final Map<Long, Pack> packs = new LinkedHashMap<>();
    private final Map<Long, Song> songs = new HashMap<>();
    private final Map<String, Set<Long>> favoritesByToken = new HashMap<>();
    private final String startedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();

    /** Reads seed.json from the class path. */
    static Catalog fromSeed() {
        try (InputStream in = Catalog.class.getResourceAsStream("/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json is not on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Catalog(new Gson().fromJson(reader, Seed.class));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Catalog(Seed seed) {
        for (Category category : seed.categories) {
            category.createdAt = startedAt;
            categories.put(category.id, category);
        }
        for (Pack pack : seed.packs) {
            for (long categoryId : pack.categories) {
                if (!categories.containsKey(categoryId)) {
                    throw new IllegalStateException("pack " + pack.id + " names unknown category " + categoryId);
                }
            }
            for (Song song : pack.songs) {
                song.packId = pack.id;
                if (songs.put(song.id, song) != null) {
                    throw new IllegalStateException("song id " + song.id + " is used twice");
                }
            }
            packs.put(pack.id, pack);
        }
    }

    /** The GET categories answer; base is this server's URL as the caller reached it (ends with "/"). */
    synchronized JsonObject categoriesJson(String base, String token) {
        Set<Long> favorites = token == null ? Set.of() : favoritesByToken.getOrDefault(token, Set.of());
        JsonArray packArray = new JsonArray();
        for (Pack pack : packs.values()) {
            packArray.add(packJson(pack, base, favorites.contains(pack.id)));
        }
        JsonArray categoryArray = new JsonArray();
        for (Category category : categories.values()) {
            categoryArray.add(categoryJson(category, base));
        }
        JsonObject answer = new JsonObject();
        answer.add("packs", packArray);
        answer.add("categories", categoryArray);
        return answer;
    }

    private JsonObject packJson(Pack pack, String base, boolean favorite) {
        JsonObject json = new JsonObject();
        json.addProperty("id", pack.id);
        json.addProperty("name", pack.name);
        json.addProperty("firstCategory", pack.firstCategory);
        json.addProperty("description", pack.description);
        json.addProperty("duration", pack.duration);
        json.addProperty("songsCount", pack.songs.size());
        json.addProperty("favorite", favorite);
        json.addProperty("sleeping", pack.sleeping);
        json.addProperty("views", pack.views);
        json.addProperty("payable", pack.payable);
        if (pack.skuId != null) {
            json.addProperty("skuId", pack.skuId);
        }
        json.addProperty("mood", pack.mood);
        json.addProperty("dreams", pack.dreams);
        json.addProperty("createdAt", startedAt);
        json.addProperty("updatedAt", startedAt);
        JsonArray songArray = new JsonArray();
        for (Song song : pack.songs) {
            songArray.add(songJson(song, base));
        }
        json.add("songs", songArray);
        json.add("featured", new JsonArray());
        JsonArray categoryIds = new JsonArray();
        pack.categories.forEach(categoryIds::add);
        json.add("categories", categoryIds);
        json.addProperty("imageFullUrl", base + "files/images/pack-" + pack.id + ".png");
        json.addProperty("coverFullUrl", base + "files/images/pack-" + pack.id + "-cover.png");
        return json;
    }

    private JsonObject songJson(Song song, String base) {
        JsonObject json = new JsonObject();
        json.addProperty("id", song.id);
        json.addProperty("packId", song.packId);
        json.addProperty("name", song.name);
        json.addProperty("length", song.length);
        json.addProperty("ext", song.ext);
        json.addProperty("mimeType", song.mimeType);
        json.addProperty("fileSize", song.fileSize);
        json.addProperty("fileName", song.fileName);
        json.addProperty("createdAt", startedAt);
        json.addProperty("updatedAt", startedAt);
        json.addProperty("fileUrl", base + "files/audio/" + song.id + ".wav");
        return json;
    }

    private JsonObject categoryJson(Category category, String base) {
        JsonObject json = new JsonObject();
        json.addProperty("id", category.id);
        json.addProperty("name", category.name);
        json.addProperty("imageId", base + "files/images/category-" + category.id + ".png");
        json.addProperty("createdAt", category.createdAt);
        json.addProperty("updatedAt", category.createdAt);
        return json;
    }

    /** Counts a view event; false for an unknown pack. */
    synchronized boolean addView(long packId) {
        Pack pack = packs.get(packId);
        if (pack == null) {
            return false;
        }
        pack.views++;
        return true;
    }

    /** Counts a sleep event; false for an unknown pack. */
    synchronized boolean addSleep(long packId) {
        Pack pack = packs.get(packId);
        if (pack == null) {
            return false;
        }
        pack.sleeping++;
        return true;
    }

    synchronized int views(long packId) {
        return pack(packId).views;
    }

    synchronized int sleeping(long packId) {
        return pack(packId).sleeping;
    }

    private Pack pack(long packId) {
        Pack pack = packs.get(packId);
        if (pack == null) {
            throw new IllegalArgumentException("no pack " + packId);
        }
        return pack;
    }

    /** Adds a favorite for the token's user; false for an unknown pack. */
    synchronized boolean addFavorite(String token, long packId) {
        if (!packs.containsKey(packId)) {
            return false;
        }
        favoritesByToken.computeIfAbsent(token, t -> new LinkedHashSet<>()).add(packId);
        return true;
    }

    /** Removes a favorite (also when it was not there); false for an unknown pack. */
    synchronized boolean removeFavorite(String token, long packId) {
        if (!packs.containsKey(packId)) {
            return false;
        }
        Set<Long> favorites = favoritesByToken.get(token);
        if (favorites != null) {
            favorites.remove(packId);
        }
        return true;
    }

    synchronized List<Long> favorites(String token) {
        return new ArrayList<>(favoritesByToken.getOrDefault(token, Set.of()));
    }

    /** Creates a category with the next free id, keeping the uploaded file in memory. */
    synchronized JsonObject createCategory(String name, String fileName, byte[] csv, String base) {
        Category category = new Category();
        category.id = categories.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        category.name = name;
        category.fileName = fileName;
        category.csv = csv;
        category.createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        categories.put(category.id, category);
        return categoryJson(category, base);
    }

    synchronized Song song(long songId) {
        return songs.get(songId);
    }
}
