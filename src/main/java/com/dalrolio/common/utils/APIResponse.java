/*
 * The common reply envelope: a success flag, a comment, the results and a few login values, with
 * unknown keys ignored. Jackson fills "results" through setResultsNode, because setResults is
 * marked @JsonIgnore. That lets the field accept an object, an array or a string alike.
 */
package com.dalrolio.common.utils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class APIResponse {

    /**
     * An int that stays 0 when the reply has no "success" key.
     */
    private int success;
    private String comment;
    private String results;
    private String user_id;
    private String alias;
    private String image_path;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getResults() {
        return results;
    }

    /**
     * Hidden from Jackson so it cannot compete with setResultsNode for "results". Code can still
     * call it directly.
     */
    @JsonIgnore
    public void setResults(String results) {
        this.results = results;
    }

    /** Jackson's way in: "results" may be an object, an array or a string; its text is kept. */
    @JsonSetter("results")
    void setResultsNode(JsonNode results) {
        // {"results":[1,2]} is stored as the text [1,2]. {"results":"ok"} is stored as ok, without
        // quotes. A null argument stores null.
        this.results = results == null ? null
                : results.isTextual() ? results.getTextValue() : results.toString();
    }

    public String getUser_id() {
        return user_id;
    }

    public String getAlias() {
        return alias;
    }

    public String getImage_path() {
        return image_path;
    }
}
