package com.ixvelin.lwglbase.entity.resp;

import com.ixvelin.lwglbase.entity.FaceModel;

/**
 * 模型库文件返回
 */
public class ModelLibResultResp extends BaseResp<FaceModel> {
}
