/*
 * Upload request carrying a list of PersonInfo under the field name superInstrucs, the same name
 * HandleResultReq uses for its Instruction list, plus BaseReq's version.
 */
package com.ixvelin.lwglbase.entity.req;

import com.ixvelin.lwglbase.entity.PersonInfo;

import java.util.ArrayList;

public class UploadPersonInfoReq extends BaseReq {

    private ArrayList<PersonInfo> superInstrucs;

    public ArrayList<PersonInfo> getSuperInstrucs() {
        return superInstrucs;
    }

    public void setSuperInstrucs(ArrayList<PersonInfo> superInstrucs) {
        this.superInstrucs = superInstrucs;
    }
}
