/*
 * Holds a list of sections and finds two of them by exact, case-sensitive header text.
 */
package com.zalvidor.wave.thinclient.model;

import java.util.ArrayList;

public class WSDKHomeModel {
    private ArrayList<WSDKSectionModel> sections;

    private String SECTION_GROUPS = "Groups";
    private String SECTION_PEOPLE = "People";

    public ArrayList<WSDKSectionModel> getSections() {
        return sections;
    }

    public void setSections(ArrayList<WSDKSectionModel> sections) {
        this.sections = sections;
    }

    /**
     * Returns the first section headed "Groups", or null; sections must be set and every header
     * non-null, since the loop dereferences both.
     */
    public WSDKSectionModel getGroups() {
        for (WSDKSectionModel section : sections) {
            if (section.getHeader().equals(SECTION_GROUPS))
                return section;
        }

        return null;
    }

    public WSDKSectionModel getPeople() {
        for (WSDKSectionModel section : sections) {
            if (section.getHeader().equals(SECTION_PEOPLE))
                return section;
        }

        return null;
    }
}
