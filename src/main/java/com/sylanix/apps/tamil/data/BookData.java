/*
 * Holds one catalogue entry parsed from a JSON object, filled by one of two setters. setAppData
 * reads an app listing with only title, description, app id and image, and setData reads a full
 * book record with id, size, price, author, tags and comments. Each getter throws JSONException
 * when its key is missing or has the wrong type, so a failing call can leave the object half
 * filled.
 */
package com.sylanix.apps.tamil.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookData {
    public int id;
    public String title;
    public String desc;
    public String published;
    public String price;
    public String author;
    public String[] tags;
    public String[] comments;
    public int downloadSize;
    public String appImgURL;
    public String appId;

    public void setAppData(JSONObject bookObject) throws JSONException {
        // An app listing carries no id or size, so both are set to -1, and the book-only fields
        // keep whatever values they had before.
        this.id = -1;
        this.downloadSize = -1;
        this.title = bookObject.getString("title");
        this.desc = bookObject.getString("desc");
        this.appId = bookObject.getString("app_id");
        this.appImgURL = bookObject.getString("img");
    }

    public void setData(JSONObject bookObject) throws JSONException {
        this.id = bookObject.getInt("id");
        this.downloadSize = bookObject.getInt("size");
        this.title = bookObject.getString("title");
        this.desc = bookObject.getString("desc");
        this.published  = bookObject.getString("published");
        this.price = bookObject.getString("price");
        this.author = bookObject.getString("author");

        JSONArray tagArray = bookObject.getJSONArray("tags");
        this.tags = new String[tagArray.length()];
        for(int i = 0; i < this.tags.length; i++) {
            this.tags[i] = tagArray.getString(i);
        }

        JSONArray commentArray = bookObject.getJSONArray("comments");
        this.comments = new String[commentArray.length()];
        for(int i = 0; i < this.comments.length; i++) {
            this.comments[i] = commentArray.getString(i);
        }
    }
}
