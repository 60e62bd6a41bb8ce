package com.ixvelin.lwglbase.entity.resp;

import com.ixvelin.lwglbase.model.TestPerson;

import java.util.ArrayList;

/**
 * 分页人员数据返回
 */

public class TestPersonResp extends BaseResp<PageResp<ArrayList<TestPerson>>> {

}
