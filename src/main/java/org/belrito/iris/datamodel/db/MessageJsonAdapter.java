/*
 * Converts Message objects to and from a flat JSON object for Gson, one key per field. Reading
 * copies each present, non-null key into the matching setter and leaves absent keys at the
 * Message's defaults. Writing emits a fixed set of keys. Members go through Gson's context, so JID
 * uses whatever adapter that Gson instance has.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MessageJsonAdapter implements JsonDeserializer<Message>, JsonSerializer<Message>
{
    @Override
    public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        if(json==null) return null;
        Message bean = new Message();
        // The input must be a JSON object; getAsJsonObject throws IllegalStateException for arrays
        // or primitives.
        JsonObject jobject = json.getAsJsonObject();
        JsonElement ele = jobject.get("msgid");
        if(ele != null && !ele.isJsonNull()) {
            bean.setMsgId(ele.getAsString());
        }
        // The JSON key thread_id is stored as the window id.
        ele = jobject.get("thread_id");
        if(ele != null && !ele.isJsonNull()) {
            bean.setWindowId(ele.getAsString());
        }
        ele = jobject.get("type");
        if(ele != null && !ele.isJsonNull()) {
            bean.setType(ele.getAsString());
        }
        ele = jobject.get("customType");
        if(ele != null && !ele.isJsonNull()) {
            bean.setCustomType(ele.getAsString());
        }
        ele = jobject.get("from");
        if(ele != null && !ele.isJsonNull()) {
            bean.setFrom(ele.getAsString());
        }
        ele = jobject.get("to");
        if(ele != null && !ele.isJsonNull()) {
            bean.setTo(ele.getAsString());
        }
        ele = jobject.get("participant");
        if(ele != null && !ele.isJsonNull()) {
            bean.setParticipant(ele.getAsString());
        }
        ele = jobject.get("body");
        if(ele != null && !ele.isJsonNull()) {
            bean.setBody(ele.getAsString());
        }
        ele = jobject.get("isSender");
        if(ele != null && !ele.isJsonNull()) {
            bean.setIsSender(ele.getAsBoolean());
        }
        ele = jobject.get("lang");
        if(ele != null && !ele.isJsonNull()) {
            bean.setLang(ele.getAsString());
        }
        ele = jobject.get("read");
        // Unlike the other keys, this one is only checked for presence. serialize never writes a
        // read key, so JSON produced by this adapter leaves read at its default.
        if(ele!=null) {
            bean.setRead(ele.getAsBoolean());
        }
        ele = jobject.get("guestFirst");
        if(ele != null && !ele.isJsonNull()) {
            bean.setGuestFirst(ele.getAsString());
        }
        ele = jobject.get("guestLast");
        if(ele != null && !ele.isJsonNull()) {
            bean.setGuestLast(ele.getAsString());
        }
        ele = jobject.get("members");
        if(ele != null && !ele.isJsonNull()) {
            // The anonymous TypeToken keeps the generic List<JID> type, so the context
            // deserializes each element as a JID.
            Type listType = new TypeToken<List<JID>>() {
            }.getType();
            ArrayList<JID> members = context.deserialize(ele, listType);
            bean.setMembers(members);
        }
        ele = jobject.get("createdTs");
        if(ele != null && !ele.isJsonNull()) {
            // Timestamps are read as longs; a non-numeric string here makes getAsLong throw
            // NumberFormatException.
            bean.setCreatedTs(ele.getAsLong());
        }
        ele = jobject.get("updatedTs");
        if(ele != null && !ele.isJsonNull()) {
            bean.setUpdatedTs(ele.getAsLong());
        }
        return bean;
    }

    @Override
    public JsonElement serialize(Message src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jobject = new JsonObject();
        // addProperty stores a null value as JSON null, which deserialize skips, so null fields
        // read back as null.
        jobject.addProperty("msgid", src.getMsgId());
        jobject.addProperty("thread_id", src.getWindowId());
        jobject.addProperty("type", src.getType());
        // customType is written only when non-empty, so both null and "" produce no key and read
        // back as the Message default.
        if(!TextUtils.isEmpty(src.getCustomType())) {
            jobject.addProperty("customType", src.getCustomType());
        }
        jobject.addProperty("from", src.getFrom());
        // For type groupalias no to key is written, so reading such JSON back leaves to unset.
        if(!src.getType().equals("groupalias")) {
            jobject.addProperty("to", src.getTo());
        }
        jobject.addProperty("participant", src.getParticipant());
        jobject.addProperty("body", src.getBody());
        jobject.addProperty("isSender", src.isSender());
        jobject.addProperty("lang", src.getLang());
        jobject.addProperty("guestFirst", src.getGuestFirst());
        jobject.addProperty("guestLast", src.getGuestLast());
        // msgStatus is written, but deserialize does not read it back.
        jobject.addProperty("msgStatus", src.getMsgStatus());
        Type listType = new TypeToken<List<JID>>() {
        }.getType();
        // A null members list is written as JSON null through the context, which deserialize then
        // skips.
        jobject.add("members", context.serialize(src.getMembers(), listType));
        jobject.addProperty("createdTs", src.getCreatedTs());
        jobject.addProperty("updatedTs", src.getUpdatedTs());
        return jobject;
    }
}
