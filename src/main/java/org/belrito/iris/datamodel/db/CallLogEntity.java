/*
 * Holds one call-history row as nullable wrapper and String fields behind a no-argument
 * constructor and plain getters and setters, so callers build it empty and fill it one field at a
 * time.
 */
package org.belrito.iris.datamodel.db;

/**
 * A call of the call history as stored locally (table CALL_LOG).
 */
public class CallLogEntity {

    /**
     * Every field is a boxed type or String and starts as null; no method here checks values,
     * supplies defaults or converts units, so time, duration and type keep whatever the caller
     * sets.
     */
    private Long id;
    private String number;
    private String name;
    private Integer type;
    private Long time;
    private Long duration;
    private String imageUrl;
    private String clickToCall;

    public CallLogEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getClickToCall() {
        return clickToCall;
    }

    public void setClickToCall(String clickToCall) {
        this.clickToCall = clickToCall;
    }

}
