package com.quaderel.gzyydct.userdata;

import com.quaderel.gzyydct.columns.diandu.DianduMain;

import java.util.ArrayList;

/**
 * The chosen section of a talking-book (点读) unit: its id, names, page range and picture, and the
 * dialogue lines DianduMain builds for it.
 */
public class SectionData {
    public int _id;
    public String sectionname = "", sectioncn = "";
    public int page_start, page_end;
    public String photo = "", photourl = "";
    public ArrayList<DianduMain.DialogItem> dialogdatalist;
}
