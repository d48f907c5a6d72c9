/*
 * Is a SuggestData entry carrying a Date and content text. It matches SuggestClientData field for
 * field, so the concrete type is the only thing marking an entry as a server one.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public class SuggestServerData implements SuggestData {
    private Date date;
    private String content;

    public SuggestServerData(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "SuggestServerData{" +
                "date=" + date +
                ", content='" + content + '\'' +
                '}';
    }
}
