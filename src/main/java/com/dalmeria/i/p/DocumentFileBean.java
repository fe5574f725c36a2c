package com.dalmeria.i.p;

public class DocumentFileBean {

    public DocumentFile documentFile;

    public DocumentFileBean(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }
}
