/*
 * Is a SuggestData entry carrying a Date and content text. It has exactly the shape of
 * SuggestServerData, so only the concrete type tells a client entry from a server entry.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class SuggestClientData implements SuggestData {
    private Date date;
    private String content;

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public SuggestClientData(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "SuggestClientData{" +
                "date=" + date +
                ", content='" + content + '\'' +
                '}';
    }
}
