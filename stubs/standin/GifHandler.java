/*
 * Stand-in for the app's servers (provisioning, telephony REST, messaging, hub, web pages, 911 location): in-memory
 * state, for tests and the README's start. This part stands in for the outside GIF search service of the chat.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

/** Under /gifs/ (GiphyClient's base address): search over the seeded "gifs" by title, placeholder media. */
class GifHandler {

    static final byte[] PLACEHOLDER = {
            0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00, (byte) 0x80, 0x00, 0x00, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, 0x00, 0x00, 0x00, 0x21, (byte) 0xf9, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x2c, 0x00, 0x00, 0x00,
            0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44, 0x01, 0x00, 0x3b};

    private final State state;

    GifHandler(State state) {
        this.state = state;
    }

    void handle(Req req) throws IOException {
        String path = req.path;
        // No API key is asked for or checked here, unlike the real GIF search service, which
        // refuses requests without a valid key. The query only has to be a case-insensitive
        // substring of a seeded title, so a missing or empty q lists every seeded GIF.
        if (path.equals("/gifs/v1/gifs/search")) {
            search(req, req.query.get("q") == null ? "" : req.query.get("q").toLowerCase(Locale.ROOT));
        } else if (path.startsWith("/gifs/media/") && path.endsWith(".gif")) {
            // A seeded GIF (or its still, "<id>_s.gif") is a small placeholder image; other ids are not found.
            String id = path.substring("/gifs/media/".length(), path.length() - ".gif".length()).replaceFirst("_s$", "");
            for (JsonElement e : State.array(state.seed, "gifs")) {
                if (id.equals(State.str(e.getAsJsonObject(), "id"))) {
                    req.send(200, "image/gif", PLACEHOLDER);
                    return;
                }
            }
            req.json(404, "{\"message\":\"Unknown GIF\"}");
        }
    }

    private void search(Req req, String query) throws IOException {
        int offset = Math.max(0, parse(req.query.get("offset"), 0));
        int limit = Math.max(1, parse(req.query.get("limit"), 25));
        JsonArray found = new JsonArray();
        for (JsonElement e : State.array(state.seed, "gifs")) {
            if (State.str(e.getAsJsonObject(), "title").toLowerCase(Locale.ROOT).contains(query)) {
                found.add(gif(req, e.getAsJsonObject()));
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < found.size() && page.size() < limit; i++) {
            page.add(found.get(i));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total_count", found.size());
        pagination.addProperty("count", page.size());
        pagination.addProperty("offset", offset);
        JsonObject answer = new JsonObject();
        answer.add("data", page);
        answer.add("pagination", pagination);
        req.json(200, answer);
    }

    private static JsonObject gif(Req req, JsonObject seeded) {
        String id = State.str(seeded, "id");
        JsonObject images = new JsonObject();
        images.add("fixed_width", image(req.origin() + "/gifs/media/" + id + ".gif"));
        images.add("fixed_width_downsampled", image(req.origin() + "/gifs/media/" + id + ".gif"));
        images.add("original_still", image(req.origin() + "/gifs/media/" + id + "_s.gif"));
        images.add("480w_still", image(req.origin() + "/gifs/media/" + id + "_s.gif"));
        JsonObject gif = new JsonObject();
        gif.addProperty("id", id);
        gif.addProperty("type", "gif");
        gif.addProperty("title", State.str(seeded, "title"));
        gif.addProperty("url", req.origin() + "/gifs/view/" + id);
        gif.add("images", images);
        return gif;
    }

    private static JsonObject image(String url) {
        JsonObject image = new JsonObject();
        image.addProperty("url", url);
        image.addProperty("width", "200");
        image.addProperty("height", "200");
        image.addProperty("size", Integer.toString(PLACEHOLDER.length));
        return image;
    }

    private static int parse(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
