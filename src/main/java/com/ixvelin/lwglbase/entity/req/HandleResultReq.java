/*
 * Request that returns handled Instruction results as one list on top of BasePageReq's fields; the
 * list is held by reference and is null until set.
 */
package com.ixvelin.lwglbase.entity.req;

import com.ixvelin.lwglbase.entity.Instruction;

import java.util.ArrayList;

/**
 * 指令回传 请求
 */

public class HandleResultReq extends BasePageReq {

    private ArrayList<Instruction> superInstrucs;

    public ArrayList<Instruction> getSuperInstrucs() {
        return superInstrucs;
    }

    public void setSuperInstrucs(ArrayList<Instruction> superInstrucs) {
        this.superInstrucs = superInstrucs;
    }
}
