/*
 * Pairs a header string with a raw, untyped list of items; WSDKHomeModel finds sections by
 * comparing this header with fixed names.
 */
package com.zalvidor.wave.thinclient.model;

import java.util.ArrayList;

public class WSDKSectionModel {
    private String header;
    private ArrayList listModel;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public ArrayList getListModel() {
        return listModel;
    }

    public void setListModel(ArrayList listModel) {
        this.listModel = listModel;
    }
}
