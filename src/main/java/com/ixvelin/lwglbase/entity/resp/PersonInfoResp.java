package com.ixvelin.lwglbase.entity.resp;

import com.ixvelin.lwglbase.entity.PersonResult;

import java.util.ArrayList;

/**
 * 上传返回数据
 */

public class PersonInfoResp extends BaseResp<ArrayList<PersonResult>> {

}
