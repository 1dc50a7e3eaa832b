/*
 * One-shot Gemini requests for the tools and screens: a system text, a prompt and an optional
 * inline file, grounded with Google Search when live data is wanted. It goes through Gemini's own
 * key and model rotation and status handling.
 */
package com.calvoza.assistant;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Stateless holder around one Gemini client that every caller shares; the private constructor
 * leaves the static methods as the only way in.
 */
final class GenAI {
    private GenAI() {}

    /**
     * Built on first use by gem(Context) and kept afterwards; the synchronized getter means two
     * threads calling first at once still end up sharing one instance.
     */
    private static Gemini gem;

    private static synchronized Gemini gem(Context c) {
        if (gem == null) gem = new Gemini(c, null);
        return gem;
    }

    /**
     * Sends one user turn and returns the first candidate's non-thought text parts joined and
     * trimmed. It throws when no key is stored, and when the reply carries no usable text.
     */
    static String ask(Context c, String system, String prompt, boolean grounded, String mime, String b64) throws Exception {
        Gemini g = gem(c);
        List<String> ks = g.keys();
        if (ks.isEmpty()) throw new Exception("Gemini API key nahi hai. Ap ki tarteebat mein key dalen.");
        JSONArray parts = new JSONArray().put(new JSONObject().put("text", prompt));
        // mime is read only when b64 is given, so text-only calls can pass null for both.
        if (b64 != null) parts.put(new JSONObject().put("inline_data", new JSONObject().put("mime_type", mime).put("data", b64)));
        JSONObject body = new JSONObject().put("contents", new JSONArray().put(new JSONObject().put("role", "user").put("parts", parts)));
        if (system != null) body.put("system_instruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", system))));
        if (grounded) body.put("tools", new JSONArray().put(new JSONObject().put("google_search", new JSONObject())));
        JSONObject r;
        // Locking on the shared client makes sends from different threads run one after another.
        synchronized (g) { r = g.send(body, ks); }
        JSONArray cands = r.optJSONArray("candidates");
        JSONObject content = cands == null || cands.length() == 0 ? null : cands.getJSONObject(0).optJSONObject("content");
        JSONArray out = content == null ? null : content.optJSONArray("parts");
        StringBuilder sb = new StringBuilder();
        if (out != null) for (int i = 0; i < out.length(); i++) {
            JSONObject p = out.getJSONObject(i);
            // Parts flagged "thought" are skipped so model reasoning never reaches the caller, and
            // parts without a "text" field add nothing.
            if (!p.optBoolean("thought") && p.has("text")) sb.append(p.getString("text"));
        }
        // Missing candidates, missing content and whitespace-only text all end up here as one
        // error.
        if (sb.toString().trim().isEmpty()) throw new Exception(Gemini.friendly("khali jawab"));
        return sb.toString().trim();
    }
}
