package com.lorriren.dosis.pmisinterface.data;

import java.util.ArrayList;

/**
 * A list of external DB request rows.
 */
public class ExtdbRequestDataList extends ArrayList<ExtdbRequestData> {

}
