package com.ixvelin.lwglbase.entity.resp;

/**
 * 上传返回数据
 */

public class FileRespEntity extends BaseResp<FileEntity>{

}
