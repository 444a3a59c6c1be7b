// Stand-in for the BQMM emoji SDK's Emoji bean (com.melink.bqmmsdk.bean). There is no emoji
// store, so an Emoji made here only knows its code (its text is the code too); the image fields
// stay empty and the guid null, which is how callers tell an unresolved emoji.
package com.melink.bqmmsdk.bean;

import java.io.Serializable;

public class Emoji implements Serializable {
    private static final long serialVersionUID = 1L;

    private String emoCode;
    private String emoText;
    private String guid;
    private String mainImage;
    private String pathofImage;
    private String pathofThumb;
    private String thumbail;
    private String packageId;

    public Emoji() {
    }

    public Emoji(String emoCode) {
        this.emoCode = emoCode;
        this.emoText = emoCode;
    }

    public String getEmoCode() {
        return emoCode;
    }

    public String getEmoText() {
        return emoText;
    }

    public String getGuid() {
        return guid;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getPathofImage() {
        return pathofImage;
    }

    public String getPathofThumb() {
        return pathofThumb;
    }

    public String getThumbail() {
        return thumbail;
    }

    public String getPackageId() {
        return packageId;
    }
}
