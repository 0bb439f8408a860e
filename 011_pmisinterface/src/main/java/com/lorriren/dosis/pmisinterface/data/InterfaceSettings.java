/*
 * Holds one interface's identifying fields and two CommSettings objects, one for parsing and one
 * for release, each created with the matching InterfaceTask.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.util.Globals;

public class InterfaceSettings implements Globals {

    public int id;
    public String interface_name;
    public String description;
    public String display_name;
    public int interface_type_id;
    public String interface_type;
    private CommSettings parser_commsettings = new CommSettings(InterfaceTask.PARSE);
    private CommSettings release_commsettings = new CommSettings(InterfaceTask.RELEASE);

    /**
     * RELEASE selects the release settings; every other task gets the parser settings.
     */
    public CommSettings getCommsettings(InterfaceTask interfaceTask) {
        switch (interfaceTask) {
            case RELEASE:
                return getReleaseCommsettings();

            default:
                return getParserCommsettings();
        }
    }

    public CommSettings getParserCommsettings() {
        return parser_commsettings; // BEWARE!!! This is not a deep-copy for arrays!! Beware!!
    }

    public CommSettings getReleaseCommsettings() {
        return release_commsettings; // BEWARE!!! This is not a deep-copy for arrays!! Beware!!
    }

}
