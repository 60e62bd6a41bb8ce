/*
 * Parses a packet from an ID card reader into card-holder text fields, a photo byte block and,
 * optionally, a fingerprint byte block. unPacket reads a 4-byte header of two big-endian 16-bit
 * lengths; unPacketExt reads a 6-byte header with a third length. Both check the lengths against
 * packlen before copying the sections that follow the header. The text section goes to
 * decodeIdCardBaseInfo, which picks one of two fixed-width layouts from the character at index 124
 * and fills the string fields through private setters, converting the sex, nation, country, birth
 * and validity codes to display text. Results stay in instance fields, so call the getters after a
 * call returns 0.
 */
package com.quanetia.id3xx.meta;

import java.io.UnsupportedEncodingException;

/**
 * Class:IDCardInfo<br>
 * Description:<br>
 * 解析读取到的身份证数据包
 */
public class IDCardInfo {
    /**
     * Starts true and is set again by each text decode: false when the type character is "I", true
     * otherwise. An object that has never decoded a text section reports true.
     */
    private boolean isIDCard = true;// 是否身份证，如果不是身份证则为false;
    /**
     * The display strings below are filled only by decodeIdCardBaseInfo. Sex, nation, birth and
     * validity are stored already converted to Chinese or dotted text; the rest are trimmed
     * substrings of the decoded section.
     */
    private String name;// 姓名
    private String sex;// 性别
    /**
     * Holds an ethnic group name for the ordinary layout and a country name for the "I" layout.
     */
    private String nation;// 民族
    private String birth;// 生日
    /**
     * Assigned only by the ordinary layout. After an "I" decode it keeps its earlier value, which
     * is null on a fresh object.
     */
    private String address;// 地址
    /**
     * Holds 18 characters from offsets 61 to 79 for the ordinary layout and 15 characters from
     * offsets 61 to 76 for the "I" layout, both trimmed.
     */
    private String id;// 身份证或签证号码
    /**
     * For the "I" layout this is always set to the fixed text 公安部 rather than read from the
     * section.
     */
    private String depart;// 发证机关
    /**
     * Holds text such as "2010.01.01-2020.01.01" or "2010.01.01-长期", built by getValidityTime from
     * a 16-character field.
     */
    private String validityTime;// 证件有效期
    /**
     * Assigned only by the "I" layout, so after an ordinary decode it keeps its earlier value,
     * null on a fresh object.
     */
    private String enName;// 英文名

    /**
     * Section lengths taken from the packet header, each in the range 0 to 65535. All three are
     * reset to 0 at the start of every unPacket or unPacketExt call, and unPacket never sets
     * fplength, so it reads 0 afterwards.
     */
    private int contentLength;// 文字内容长度
    private int photolength;// 照片长度
    private int fplength;// 指纹长度
    /**
     * The three byte arrays are replaced only when their section length is positive in a call that
     * passes the length checks. Otherwise they keep whatever an earlier call on this object
     * stored.
     */
    private byte[] content;// 文字部分内容
    private byte[] photo;// 照片数据
    private byte[] fpdata;// 指纹数据

    /**
     * getSex compares against this with equals, so only the exact string "1" maps to 男.
     */
    private static final String BOY_CODE = "1";

    /**
     * Read this after a successful decode to learn which layout filled the fields: true means the
     * ordinary layout, and enName is then not refreshed.
     */
    public boolean isIDCard() {
        return isIDCard;
    }

    public String getEnName() {
        return enName;
    }

    private void setEnName(String enName) {
        this.enName = enName;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getBirth() {
        return birth;
    }

    private void setBirth(String birth) {
        this.birth = birth;
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    public String getDepart() {
        return depart;
    }

    private void setDepart(String depart) {
        this.depart = depart;
    }

    public String getSex() {
        return sex;
    }

    private void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    private void setNation(String nation) {
        this.nation = nation;
    }

    public String getValidityTime() {
        return validityTime;
    }

    private void setValidityTime(String validityTime) {
        this.validityTime = validityTime;
    }

    /**
     * Indexed directly by the numeric nation code. Entry 0 is an empty placeholder so that codes 1
     * to 56 need no offset, and the 57 entries end at index 56, the highest code getNation looks
     * up.
     */
    private static final String[] NATION_ARRAY = {
            "",
            "汉", "蒙古", "回", "藏", "维吾尔",
            "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家",
            "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡",
            "纳西", "景颇", "柯尔克孜", "土", "达斡尔",
            "仫佬", "羌", "布朗", "撒拉", "毛南",
            "仡佬", "锡伯", "阿昌", "普米", "塔吉克",
            "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
            "保安", "裕固", "京", "塔塔尔", "独龙",
            "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * Takes the one-character sex field untrimmed. Any value other than "1", including a space,
     * returns 女.
     */
    private String getSex(String sex) {
        return sex.equals(BOY_CODE) ? "男" : "女";
    }

    /**
     * Turns the two-digit nation field into a group name, with two special codes and an empty
     * string for anything else.
     */
    private String getNation(String nation) {
        // A field with non-digit characters throws NumberFormatException here. That exception is
        // unchecked, so it passes through decodeIdCardBaseInfo and out of unPacket.
        int i = Integer.parseInt(nation);
        // Code 97 is checked before the range test; it lies outside 1 to 56 anyway, so the order
        // only matters for readability.
        if (i == 97)
            return "其他";
        if (i == 98)
            return "外籍人士";
        // Worked example: "01" parses to 1 and returns 汉, and "56" returns 基诺. "00", "57" or "99"
        // fall through to the empty string.
        if (i > 0 && i <= 56)
            return NATION_ARRAY[i];
        return "";
    }

    /**
     * Expects at least eight characters in yyyyMMdd order. "19900101" becomes "1990年01月01日", while
     * a shorter string throws StringIndexOutOfBoundsException.
     */
    private String getBirthDay(String birth) {
        StringBuilder sb = new StringBuilder();
        sb.append(birth.substring(0, 4)).append("年")
                .append(birth.substring(4, 6)).append("月")
                .append(birth.substring(6, 8)).append("日");
        return sb.toString();
    }

    /**
     * Formats the 16-character validity field as a start date, a hyphen and an end date.
     */
    private String getValidityTime(String time) {
        StringBuilder sb = new StringBuilder();
        // If 长期 appears anywhere in the field, only the first eight characters are read as the
        // start date and the end is the literal 长期. For example, "20200101长期" plus padding gives
        // "2020.01.01-长期".
        if (time.indexOf("长期") != -1) {
            sb.append(time.substring(0, 4)).append(".")
                    .append(time.substring(4, 6)).append(".")
                    .append(time.substring(6, 8)).append("-")
                    .append("长期");
        } else {
            // Otherwise two consecutive yyyyMMdd dates are expected. "2010010120200101" gives
            // "2010.01.01-2020.01.01", and a field shorter than 16 characters throws
            // StringIndexOutOfBoundsException.
            sb.append(time.substring(0, 4)).append(".")
                    .append(time.substring(4, 6)).append(".")
                    .append(time.substring(6, 8)).append("-")
                    .append(time.substring(8, 12)).append(".")
                    .append(time.substring(12, 14)).append(".")
                    .append(time.substring(14, 16));
        }
        return sb.toString();
    }

    /**
     * Decodes the text section and sets every display field for one of two layouts. All offsets
     * are character indexes into newBase, not byte offsets. Runtime exceptions from substring or
     * parseInt are not caught here.
     */
    private void decodeIdCardBaseInfo(byte[] baseByte) throws UnsupportedEncodingException {
        // 如果信息类别字段为"I"，则表示证件为外国人永久居留证。

        final String base = new String(baseByte, "UTF-16LE");

        // The UTF-16LE text is encoded to UTF-8 bytes and decoded again with the platform default
        // charset. The offsets below are applied to this resulting string.
        final String newBase = new String(base.getBytes("UTF-8"));

        // The single character at index 124 selects the layout. unPacket guarantees at least 256
        // bytes, which decode to 128 UTF-16LE characters in base. A newBase shorter than 125
        // characters throws StringIndexOutOfBoundsException here.
        String type = newBase.substring(124, 125);
        if (type.equals("I")) {
            // Layout "I": English name at 0 to 60, sex at 60, number at 61 to 76, country code at
            // 76 to 79, Chinese name at 79 to 94, validity at 94 to 110 and birth date at 110 to
            // 118.
            isIDCard = false;
            setEnName(newBase.substring(0, 60).trim());
            // This sex value is trimmed, unlike in the other layout, so a padded "1" still maps to
            // 男.
            String sex = newBase.substring(60, 61).trim();
            setSex(getSex(sex));
            setId(newBase.substring(61, 76).trim());
            // Trimming lets a two-letter code padded with a space, such as "US ", match the
            // two-letter form in getCountryByCountryCode, while three-letter and three-digit codes
            // fill the whole field.
            String code = newBase.substring(76, 79).trim();
            // The country name is stored in the nation field, so getNation returns a country for
            // this layout.
            String nation = getCountryByCountryCode(code);
            setNation(nation);
            setName(newBase.substring(79, 94).trim());
            // 获取证件的有效期
            setValidityTime(getValidityTime(newBase.substring(94, 110)));
            // Birth comes after validity in this layout, the reverse of the ordinary one.
            setBirth(getBirthDay(newBase.substring(110, 118)));
            setDepart("公安部");
        } else {
            // Ordinary layout: name at 0 to 15, sex at 15, nation at 16 to 18, birth date at 18 to
            // 26, address at 26 to 61, number at 61 to 79, issuing authority at 79 to 94 and
            // validity at 94 to 110.
            isIDCard = true;
            setName(newBase.substring(0, 15).trim());
            // Not trimmed, so a sex character of space maps to 女 in getSex.
            String sex = newBase.substring(15, 16);
            setSex(getSex(sex));

            // Exactly two characters are passed to getNation, for example "01" for 汉. Spaces here
            // make parseInt throw.
            String nation = newBase.substring(16, 18);
            nation = getNation(nation);
            setNation(nation);

            String birth = newBase.substring(18, 26);
            setBirth(getBirthDay(birth));

            // The address takes the widest field, 35 characters, and is trimmed of padding.
            setAddress(newBase.substring(26, 61).trim());

            // 18 characters are read here, three more than the "I" layout, because this range ends
            // at 79 where the other ends at 76.
            setId(newBase.substring(61, 79).trim());

            String depart = newBase.substring(79, 94).trim();
            setDepart(depart);

            // 获取证件的有效期
            String validTime = newBase.substring(94, 110);
            // Read untrimmed, because getValidityTime indexes up to character 16 of the field.
            setValidityTime(getValidityTime(validTime));
        }
    }

    /**
     * Method:getContentLength Description:获取文字部分长度
     *
     * @return 文字部分长度
     */
    private int getContentLength() {
        // Returns the text length stored by the last unPacket or unPacketExt call. It is 0 after a
        // failed length check, except after the below-256 rejection, which keeps the value read.
        return contentLength;
    }

    /**
     * Method:getPhotolength Description:获取照片部分长度
     *
     * @return 照片部分长度
     */
    public int getPhotolength() {
        // Returns 0 when the last call failed or the packet had no photo section.
        return photolength;
    }

    /**
     * Method:getFplength Description:获取指纹部分长度
     *
     * @return 指纹部分长度
     */
    public int getFplength() {
        // Non-zero only after a successful unPacketExt whose header gave a fingerprint length.
        return fplength;
    }

    /**
     * Method:getContent Description:获取文字部分数据
     *
     * @return 文字部分的byte数组
     */
    private byte[] getContent() {
        // Returns the raw text bytes copied from the packet before decoding. The field itself is
        // returned, not a copy.
        return content;
    }

    /**
     * Method:getPhoto Description:获取照片部分数据
     *
     * @return 照片部分的数据
     */
    public byte[] getPhoto() {
        // Returns the field itself, not a copy, so changes the caller makes show in this object.
        // It is null until some call copies a photo section.
        return photo;
    }

    /**
     * Method:getFpdata Description:获取指纹部分数据
     *
     * @return 指纹部分数据
     */
    public byte[] getFpdata() {
        // Returns the field itself, which unPacket never changes. Only unPacketExt with a positive
        // fingerprint length assigns it.
        return fpdata;
    }

    /**
     * Method:unPacket Description:身份证数据包解析
     *
     * @param idcard_info_pack        传入包需要解析的身份证数据包
     * @param packlen      包长度
     * @return int 0-成功 -1-长度不足 -2-长度错误
     */
    public int unPacket(byte[] idcard_info_pack, int packlen) {
        // Lengths are cleared first so that an early return never leaves counts from an earlier
        // packet. The byte arrays and string fields are not cleared.
        this.contentLength = 0;
        this.photolength = 0;
        this.fplength = 0;
        int pos = 0;
        // The checks use packlen, not idcard_info_pack.length. The caller must pass an array
        // holding at least packlen bytes, or arraycopy can throw ArrayIndexOutOfBoundsException.
        if (packlen < 4)
            return -1;
        // Builds a big-endian 16-bit value from two bytes. The mask drops the sign bits that Java
        // adds when the byte is promoted to int. For example, bytes 0x81 and 0x02 give 0x8100 +
        // 0x02 = 33026, not a negative number.
        this.contentLength = (idcard_info_pack[pos++] << 8) & 0xff00;
        this.contentLength += idcard_info_pack[pos++] & 0xff;
        // Fewer than 256 text bytes return -2 before the photo length is read. contentLength then
        // keeps the value just read, while photolength stays 0.
        if (this.contentLength < 256)
            return -2;
        // Same big-endian decoding for the photo length, from header bytes 2 and 3.
        this.photolength = (idcard_info_pack[pos++] << 8) & 0xff00;
        this.photolength += idcard_info_pack[pos++] & 0xff;
        // The header and the summed lengths must not exceed packlen. On failure both lengths are
        // zeroed so the getters report nothing.
        if (4 + contentLength + this.photolength > packlen) {
            this.contentLength = 0;
            this.photolength = 0;
            return -2;
        }
        // After the 256-byte minimum this test always passes. It only guards the copy in case that
        // minimum changes.
        if (this.contentLength > 0) {
            this.content = new byte[this.contentLength];
            // The text section starts right after the 4-byte header.
            System.arraycopy(idcard_info_pack, 4, this.content, 0, this.contentLength);
            // The text is decoded before the photo is copied. If decoding fails with
            // UnsupportedEncodingException, the trace is printed and parsing continues, so 0 can
            // be returned with stale or unset string fields.
            try {
                decodeIdCardBaseInfo(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A photo length of 0 skips the copy, so getPhoto keeps any array from an earlier call.
        if (this.photolength > 0) {
            this.photo = new byte[this.photolength];
            // Worked example: header bytes 01 00 04 00 give contentLength 256 and photolength
            // 1024. The check 4 + 256 + 1024 = 1284 needs packlen of at least 1284, and the photo
            // is copied from bytes 260 to 1283.
            System.arraycopy(idcard_info_pack, 4 + this.contentLength, this.photo, 0, this.photolength);
        }
        // 0 means the sections were copied. It does not confirm that the text decode succeeded.
        return 0;
    }

    /**
     * Method:unPacketExt Description:带指纹数据的身份证数据包解析
     *
     * @param idcard_info_pack        传入包需要解析的身份证数据包
     * @param packlen      包长度
     * @return int 0-成功 -1-长度不足 -2-长度错误
     */
    public int unPacketExt(byte[] idcard_info_pack, int packlen) {
        // Same reset as unPacket, covering all three lengths that this variant reads.
        this.contentLength = 0;
        this.photolength = 0;
        this.fplength = 0;
        int pos = 0;
        // Six bytes are needed because the header carries three 16-bit lengths.
        if (packlen < 6)
            return -1;
        this.contentLength = (idcard_info_pack[pos++] << 8) & 0xff00;
        this.contentLength += idcard_info_pack[pos++] & 0xff;
        // The same 256-byte minimum as unPacket. On this return contentLength keeps the value
        // read, while the photo and fingerprint lengths stay 0.
        if (this.contentLength < 256)
            return -2;
        this.photolength = (idcard_info_pack[pos++] << 8) & 0xff00;
        this.photolength += idcard_info_pack[pos++] & 0xff;
        // The fingerprint length is read from header bytes 4 and 5, big-endian like the other two.
        this.fplength = (idcard_info_pack[pos++] << 8) & 0xff00;
        this.fplength += idcard_info_pack[pos++] & 0xff;
        // The header and all three lengths must fit within packlen. On failure all three are zeroed
        // before -2 is returned.
        if (6 + contentLength + photolength + fplength > packlen) {
            this.contentLength = 0;
            this.photolength = 0;
            this.fplength = 0;
            return -2;
        }
        if (this.contentLength > 0) {
            this.content = new byte[this.contentLength];
            // The text starts at offset 6, after the longer header.
            System.arraycopy(idcard_info_pack, 6, this.content, 0, this.contentLength);
            try {
                // Decoding is handled exactly as in unPacket: only UnsupportedEncodingException is
                // caught, and then parsing goes on.
                decodeIdCardBaseInfo(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (this.photolength > 0) {
            this.photo = new byte[this.photolength];
            // The photo follows the text, starting at 6 + contentLength.
            System.arraycopy(idcard_info_pack, 6 + this.contentLength, this.photo, 0, this.photolength);
        }
        // A zero fingerprint length leaves fpdata as it was, which is null on a fresh object.
        if (this.fplength > 0) {
            this.fpdata = new byte[this.fplength];
            // Worked example: header 01 00 04 00 04 00 gives lengths 256, 1024 and 1024. The total
            // check is 6 + 2304 = 2310, and the fingerprint is copied from bytes 1286 to 2309.
            System.arraycopy(idcard_info_pack, 6 + this.contentLength + this.photolength, this.fpdata, 0, this.fplength);
        }
        // As in unPacket, a return of 0 does not show whether decodeIdCardBaseInfo filled the
        // string fields.
        return 0;
    }

    /**
     * Maps a trimmed country code to a Chinese country name. Each branch accepts the two-letter,
     * the three-letter or the three-digit numeric form of one entry, and the first matching branch
     * wins.
     */
    private String getCountryByCountryCode(String code) {

        // Comparisons use equals, which is case-sensitive, so "afg" or "Af" do not match and reach
        // the final fallback.
        if (code.equals("AF") || code.equals("AFG") || code.equals("004")) {
            return "阿富汗";
        } else if (code.equals("AL") || code.equals("ALB") || code.equals("008")) {
            return "阿尔巴尼亚";
        } else if (code.equals("DZ") || code.equals("DZA") || code.equals("012")) {
            return "阿尔及利亚";
        } else if (code.equals("AS") || code.equals("ASM") || code.equals("016")) {
            return "美属萨摩亚";
        } else if (code.equals("AD") || code.equals("AND") || code.equals("020")) {
            return "安道尔";
        } else if (code.equals("AO") || code.equals("AGO") || code.equals("024")) {
            return "安哥拉";
        } else if (code.equals("AI") || code.equals("AIA") || code.equals("660")) {
            return "安圭拉";
        } else if (code.equals("AQ") || code.equals("ATA") || code.equals("010")) {
            return "南极洲";
        } else if (code.equals("AG") || code.equals("ATG") || code.equals("028")) {
            return "安提瓜和巴布达";
        } else if (code.equals("AR") || code.equals("ARG") || code.equals("032")) {
            return "阿根廷";
        } else if (code.equals("AM") || code.equals("ARM") || code.equals("051")) {
            return "亚美尼亚";
        } else if (code.equals("AW") || code.equals("ABW") || code.equals("533")) {
            return "阿鲁巴";
        } else if (code.equals("AU") || code.equals("AUS") || code.equals("036")) {
            return "澳大利亚";
        } else if (code.equals("AT") || code.equals("AUT") || code.equals("040")) {
            return "奥地利";
        } else if (code.equals("AZ") || code.equals("AZE") || code.equals("031")) {
            return "阿塞拜疆";
        } else if (code.equals("BS") || code.equals("BHS") || code.equals("044")) {
            return "巴哈马";
        } else if (code.equals("BH") || code.equals("BHR") || code.equals("048")) {
            return "巴林";
        } else if (code.equals("BD") || code.equals("BGD") || code.equals("050")) {
            return "孟加拉国";
        } else if (code.equals("BB") || code.equals("BRB") || code.equals("052")) {
            return "巴巴多斯";
        } else if (code.equals("BY") || code.equals("BLR") || code.equals("112")) {
            return "白俄罗斯";
        } else if (code.equals("BE") || code.equals("BEL") || code.equals("056")) {
            return "比利时";
        } else if (code.equals("BZ") || code.equals("BLZ") || code.equals("084")) {
            return "伯利兹";
        } else if (code.equals("BJ") || code.equals("BEN") || code.equals("204")) {
            return "贝宁";
        } else if (code.equals("BM") || code.equals("BMU") || code.equals("060")) {
            return "百慕大";
        } else if (code.equals("BT") || code.equals("BTN") || code.equals("064")) {
            return "不丹";
        } else if (code.equals("BO") || code.equals("BOL") || code.equals("068")) {
            return "玻利维亚";
        } else if (code.equals("BA") || code.equals("BIH") || code.equals("070")) {
            return "波黑";
        } else if (code.equals("BW") || code.equals("BWA") || code.equals("072")) {
            return "博茨瓦纳";
        } else if (code.equals("BV") || code.equals("BVT") || code.equals("074")) {
            return "布维岛";
        } else if (code.equals("BR") || code.equals("BRA") || code.equals("076")) {
            return "巴西";
        } else if (code.equals("IO") || code.equals("IOT") || code.equals("086")) {
            return "英属印度洋领土";
        } else if (code.equals("BN") || code.equals("BRN") || code.equals("096")) {
            return "文莱";
        } else if (code.equals("BG") || code.equals("BGR") || code.equals("100")) {
            return "保加利亚";
        } else if (code.equals("BF") || code.equals("BFA") || code.equals("854")) {
            return "布基纳法索";
        } else if (code.equals("BI") || code.equals("BDI") || code.equals("108")) {
            return "布隆迪";
        } else if (code.equals("KH") || code.equals("KHM") || code.equals("116")) {
            return "柬埔寨";
        } else if (code.equals("CM") || code.equals("CMR") || code.equals("120")) {
            return "喀麦隆";
        } else if (code.equals("CA") || code.equals("CAN") || code.equals("124")) {
            return "加拿大";
        } else if (code.equals("CV") || code.equals("CPV") || code.equals("132")) {
            return "佛得角";
        } else if (code.equals("KY") || code.equals("CYM") || code.equals("136")) {
            return "开曼群岛";
        } else if (code.equals("CF") || code.equals("CAF") || code.equals("140")) {
            return "中非";
        } else if (code.equals("TD") || code.equals("TCD") || code.equals("148")) {
            return "乍得";
        } else if (code.equals("CL") || code.equals("CHL") || code.equals("152")) {
            return "智利";
        } else if (code.equals("CN") || code.equals("CHN") || code.equals("156")) {
            return "中国";
        } else if (code.equals("HK") || code.equals("HKG") || code.equals("344")) {
            return "香港";
        } else if (code.equals("MO") || code.equals("MAC") || code.equals("446")) {
            return "澳门";
        } else if (code.equals("TW") || code.equals("TWN") || code.equals("158")) {
            return "台湾";
        } else if (code.equals("CS") || code.equals("CSR") || code.equals("162")) {
            return "圣诞岛";
        } else if (code.equals("CC") || code.equals("CCK") || code.equals("166")) {
            return "科科斯(基林)群岛";
        } else if (code.equals("CO") || code.equals("COL") || code.equals("170")) {
            return "哥伦比亚";
        } else if (code.equals("KM") || code.equals("COM") || code.equals("174")) {
            return "科摩罗";
        } else if (code.equals("CG") || code.equals("COG") || code.equals("178")) {
            return "刚果（布）";
        } else if (code.equals("CD") || code.equals("COD") || code.equals("180")) {
            return "刚果（金）";
        } else if (code.equals("CK") || code.equals("COK") || code.equals("184")) {
            return "库克群岛";
        } else if (code.equals("CR") || code.equals("CRI") || code.equals("188")) {
            return "哥斯达黎加";
        } else if (code.equals("CI") || code.equals("CIV") || code.equals("384")) {
            return "科特迪瓦";
        } else if (code.equals("HR") || code.equals("HRV") || code.equals("191")) {
            return "克罗地亚";
        } else if (code.equals("CU") || code.equals("CUB") || code.equals("192")) {
            return "古巴";
        } else if (code.equals("CY") || code.equals("CYP") || code.equals("196")) {
            return "塞浦路斯";
        } else if (code.equals("CZ") || code.equals("CZE") || code.equals("203")) {
            return "捷克";
        } else if (code.equals("DK") || code.equals("DNK") || code.equals("208")) {
            return "丹麦";
        } else if (code.equals("DJ") || code.equals("DJI") || code.equals("262")) {
            return "吉布提";
        } else if (code.equals("DM") || code.equals("DMA") || code.equals("212")) {
            return "多米尼克";
        } else if (code.equals("DO") || code.equals("DOM") || code.equals("214")) {
            return "多米尼加共和国";
        } else if (code.equals("TP") || code.equals("TMP") || code.equals("626")) {
            return "东帝汶";
        } else if (code.equals("EC") || code.equals("ECU") || code.equals("218")) {
            return "厄瓜多尔";
        } else if (code.equals("EG") || code.equals("EGY") || code.equals("818")) {
            return "埃及";
        } else if (code.equals("SV") || code.equals("SLV") || code.equals("222")) {
            return "萨尔瓦多";
        } else if (code.equals("GQ") || code.equals("GNQ") || code.equals("226")) {
            return "赤道几内亚";
        } else if (code.equals("ER") || code.equals("ERI") || code.equals("232")) {
            return "厄立特里亚";
        } else if (code.equals("EE") || code.equals("EST") || code.equals("233")) {
            return "爱沙尼亚";
        } else if (code.equals("ET") || code.equals("ETH") || code.equals("231")) {
            return "埃塞俄比亚";
        } else if (code.equals("FK") || code.equals("FLK") || code.equals("238")) {
            return "福克兰群岛(马尔维纳斯)";
        } else if (code.equals("FO") || code.equals("FRO") || code.equals("234")) {
            return "法罗群岛";
        } else if (code.equals("FJ") || code.equals("FJI") || code.equals("242")) {
            return "斐济";
        } else if (code.equals("FI") || code.equals("FIN") || code.equals("246")) {
            return "芬兰";
        } else if (code.equals("FR") || code.equals("FRA") || code.equals("250")) {
            return "法国";
        } else if (code.equals("GF") || code.equals("GUF") || code.equals("254")) {
            return "法属圭亚那";
        } else if (code.equals("PF") || code.equals("PYF") || code.equals("258")) {
            return "法属波利尼西亚";
        } else if (code.equals("TF") || code.equals("ATF") || code.equals("260")) {
            return "法属南部领土";
        } else if (code.equals("GA") || code.equals("GAB") || code.equals("266")) {
            return "加蓬";
        } else if (code.equals("GM") || code.equals("GMB") || code.equals("270")) {
            return "冈比亚Gambia";
        } else if (code.equals("GE") || code.equals("GEO") || code.equals("268")) {
            return "格鲁吉亚";
        } else if (code.equals("DE") || code.equals("DEU") || code.equals("276")) {
            return "德国";
        } else if (code.equals("GH") || code.equals("GHA") || code.equals("288")) {
            return "加纳";
        } else if (code.equals("GI") || code.equals("GIB") || code.equals("292")) {
            return "直布罗陀";
        } else if (code.equals("GR") || code.equals("GRC") || code.equals("300")) {
            return "希腊";
        } else if (code.equals("GL") || code.equals("GRL") || code.equals("304")) {
            return "格陵兰";
        } else if (code.equals("GD") || code.equals("GRD") || code.equals("308")) {
            return "格林纳达";
        } else if (code.equals("GP") || code.equals("GLP") || code.equals("312")) {
            return "瓜德罗普";
        } else if (code.equals("GU") || code.equals("GUM") || code.equals("316")) {
            return "关岛";
        } else if (code.equals("GT") || code.equals("GTM") || code.equals("320")) {
            return "危地马拉";
        } else if (code.equals("GN") || code.equals("GIN") || code.equals("324")) {
            return "几内亚";
        } else if (code.equals("GW") || code.equals("GNB") || code.equals("624")) {
            return "几内亚比绍";
        } else if (code.equals("GY") || code.equals("GUY") || code.equals("328")) {
            return "圭亚那";
        } else if (code.equals("HT") || code.equals("HTI") || code.equals("332")) {
            return "海地";
        } else if (code.equals("HM") || code.equals("HMD") || code.equals("334")) {
            return "赫德岛和麦克唐纳岛";
        } else if (code.equals("HN") || code.equals("HND") || code.equals("340")) {
            return "洪都拉斯";
        } else if (code.equals("HU") || code.equals("HUN") || code.equals("348")) {
            return "匈牙利";
        } else if (code.equals("IS") || code.equals("ISL") || code.equals("352")) {
            return "冰岛";
        } else if (code.equals("IN") || code.equals("IND") || code.equals("356")) {
            return "印度";
        } else if (code.equals("ID") || code.equals("IDN") || code.equals("360")) {
            return "印度尼西亚";
        } else if (code.equals("IR") || code.equals("IRN") || code.equals("364")) {
            return "伊朗";
        } else if (code.equals("IQ") || code.equals("IRQ") || code.equals("368")) {
            return "伊拉克";
        } else if (code.equals("IE") || code.equals("IRL") || code.equals("372")) {
            return "爱尔兰";
        } else if (code.equals("IL") || code.equals("ISR") || code.equals("376")) {
            return "以色列";
        } else if (code.equals("IT") || code.equals("ITA") || code.equals("380")) {
            return "意大利";
        } else if (code.equals("JM") || code.equals("JAM") || code.equals("388")) {
            return "牙买加";
        } else if (code.equals("JP") || code.equals("JPN") || code.equals("392")) {
            return "日本";
        } else if (code.equals("JO") || code.equals("JOR") || code.equals("400")) {
            return "约旦";
        } else if (code.equals("KZ") || code.equals("KAZ") || code.equals("398")) {
            return "哈萨克斯坦";
        } else if (code.equals("KE") || code.equals("KEN") || code.equals("404")) {
            return "肯尼亚";
        } else if (code.equals("KI") || code.equals("KIR") || code.equals("296")) {
            return "基里巴斯";
        } else if (code.equals("KP") || code.equals("PRK") || code.equals("408")) {
            return "朝鲜";
        } else if (code.equals("KR") || code.equals("KOR") || code.equals("410")) {
            return "韩国";
        } else if (code.equals("KW") || code.equals("KWT") || code.equals("414")) {
            return "科威特";
        } else if (code.equals("KG") || code.equals("KGZ") || code.equals("417")) {
            return "吉尔吉斯斯坦";
        } else if (code.equals("LA") || code.equals("LAO") || code.equals("418")) {
            return "老挝";
        } else if (code.equals("LV") || code.equals("LVA") || code.equals("428")) {
            return "拉脱维亚";
        } else if (code.equals("LB") || code.equals("LBN") || code.equals("422")) {
            return "黎巴嫩";
        } else if (code.equals("LS") || code.equals("LSO") || code.equals("426")) {
            return "莱索托";
        } else if (code.equals("LR") || code.equals("LBR") || code.equals("430")) {
            return "利比里亚";
        } else if (code.equals("LY") || code.equals("LBY") || code.equals("434")) {
            return "利比亚";
        } else if (code.equals("LI") || code.equals("LIE") || code.equals("438")) {
            return "列支敦士登";
        } else if (code.equals("LT") || code.equals("LTU") || code.equals("440")) {
            return "立陶宛";
        } else if (code.equals("LU") || code.equals("LUX") || code.equals("442")) {
            return "卢森堡";
        } else if (code.equals("MK") || code.equals("MKD") || code.equals("807")) {
            return "前南马其顿";
        } else if (code.equals("MG") || code.equals("MDG") || code.equals("450")) {
            return "马达加斯加";
        } else if (code.equals("MW") || code.equals("MWI") || code.equals("454")) {
            return "马拉维";
        } else if (code.equals("MY") || code.equals("MYS") || code.equals("458")) {
            return "马来西亚";
        } else if (code.equals("MV") || code.equals("MDV") || code.equals("462")) {
            return "马尔代夫";
        } else if (code.equals("ML") || code.equals("MLI") || code.equals("466")) {
            return "马里";
        } else if (code.equals("MT") || code.equals("MLT") || code.equals("470")) {
            return "马耳他";
        } else if (code.equals("MH") || code.equals("MHL") || code.equals("584")) {
            return "马绍尔群岛";
        } else if (code.equals("MQ") || code.equals("MTQ") || code.equals("474")) {
            return "马提尼克";
        } else if (code.equals("MR") || code.equals("MRT") || code.equals("478")) {
            return "毛里塔尼亚";
        } else if (code.equals("MU") || code.equals("MUS") || code.equals("480")) {
            return "毛里求斯";
        } else if (code.equals("YT") || code.equals("MYT") || code.equals("175")) {
            return "马约特";
        } else if (code.equals("MX") || code.equals("MEX") || code.equals("484")) {
            return "墨西哥";
        } else if (code.equals("FM") || code.equals("FSM") || code.equals("583")) {
            return "密克罗尼西亚联邦";
        } else if (code.equals("MD") || code.equals("MDA") || code.equals("498")) {
            return "摩尔多瓦";
        } else if (code.equals("MC") || code.equals("MCO") || code.equals("492")) {
            return "摩纳哥";
        } else if (code.equals("MN") || code.equals("MNG") || code.equals("496")) {
            return "蒙古";
        } else if (code.equals("MS") || code.equals("MSR") || code.equals("500")) {
            return "蒙特塞拉特";
        } else if (code.equals("MA") || code.equals("MAR") || code.equals("504")) {
            return "摩洛哥";
        } else if (code.equals("MZ") || code.equals("MOZ") || code.equals("508")) {
            return "莫桑比克";
        } else if (code.equals("MM") || code.equals("MMR") || code.equals("104")) {
            return "缅甸";
        } else if (code.equals("NA") || code.equals("NAM") || code.equals("516")) {
            return "纳米比亚";
        } else if (code.equals("NR") || code.equals("NRU") || code.equals("520")) {
            return "瑙鲁";
        } else if (code.equals("NP") || code.equals("NPL") || code.equals("524")) {
            return "尼泊尔";
        } else if (code.equals("NL") || code.equals("NLD") || code.equals("528")) {
            return "荷兰";
        } else if (code.equals("AN") || code.equals("ANT") || code.equals("530")) {
            return "荷属安的列斯";
        } else if (code.equals("NC") || code.equals("NCL") || code.equals("540")) {
            return "新喀里多尼亚";
        } else if (code.equals("NZ") || code.equals("NZL") || code.equals("554")) {
            return "新西兰";
        } else if (code.equals("NI") || code.equals("NIC") || code.equals("558")) {
            return "尼加拉瓜";
        } else if (code.equals("NE") || code.equals("NER") || code.equals("562")) {
            return "尼日尔";
        } else if (code.equals("NG") || code.equals("NGA") || code.equals("566")) {
            return "尼日利亚";
        } else if (code.equals("NU") || code.equals("NIU") || code.equals("570")) {
            return "纽埃";
        } else if (code.equals("NF") || code.equals("NFK") || code.equals("574")) {
            return "诺福克岛";
        } else if (code.equals("MP") || code.equals("MNP") || code.equals("580")) {
            return "北马里亚纳";
        } else if (code.equals("NO") || code.equals("NOR") || code.equals("578")) {
            return "挪威";
        } else if (code.equals("OM") || code.equals("OMN") || code.equals("512")) {
            return "阿曼";
        } else if (code.equals("PK") || code.equals("PAK") || code.equals("586")) {
            return "巴基斯坦";
        } else if (code.equals("PW") || code.equals("PLW") || code.equals("585")) {
            return "帕劳";
        } else if (code.equals("PS") || code.equals("PST") || code.equals("374")) {
            return "巴勒斯坦";
        } else if (code.equals("PA") || code.equals("PAN") || code.equals("591")) {
            return "巴拿马";
        } else if (code.equals("PG") || code.equals("PNG") || code.equals("598")) {
            return "巴布亚新几内亚";
        } else if (code.equals("PY") || code.equals("PRY") || code.equals("600")) {
            return "巴拉圭";
        } else if (code.equals("PE") || code.equals("PER") || code.equals("604")) {
            return "秘鲁";
        } else if (code.equals("PH") || code.equals("PHL") || code.equals("608")) {
            return "菲律宾";
        } else if (code.equals("PN") || code.equals("PCN") || code.equals("612")) {
            return "皮特凯恩群岛";
        } else if (code.equals("PL") || code.equals("POL") || code.equals("616")) {
            return "波兰";
        } else if (code.equals("PT") || code.equals("PRT") || code.equals("620")) {
            return "葡萄牙";
        } else if (code.equals("PR") || code.equals("PRI") || code.equals("630")) {
            return "波多黎各";
        } else if (code.equals("QA") || code.equals("QAT") || code.equals("634")) {
            return "卡塔尔";
        } else if (code.equals("RE") || code.equals("REU") || code.equals("638")) {
            return "留尼汪";
        } else if (code.equals("RO") || code.equals("ROM") || code.equals("642")) {
            return "罗马尼亚";
        } else if (code.equals("RU") || code.equals("RUS") || code.equals("643")) {
            return "俄罗斯联邦";
        } else if (code.equals("RW") || code.equals("RWA") || code.equals("646")) {
            return "卢旺达";
        } else if (code.equals("SH") || code.equals("SHN") || code.equals("654")) {
            return "圣赫勒拿";
        } else if (code.equals("KN") || code.equals("KNA") || code.equals("659")) {
            return "圣基茨和尼维斯";
        } else if (code.equals("LC") || code.equals("LCA") || code.equals("662")) {
            return "圣卢西亚";
        } else if (code.equals("PM") || code.equals("SPM") || code.equals("666")) {
            return "圣皮埃尔和密克隆";
        } else if (code.equals("VC") || code.equals("VCT") || code.equals("670")) {
            return "圣文森特和格林纳丁斯";
        } else if (code.equals("WS") || code.equals("WSM") || code.equals("882")) {
            return "萨摩亚";
        } else if (code.equals("SM") || code.equals("SMR") || code.equals("674")) {
            return "圣马力诺";
        } else if (code.equals("ST") || code.equals("STP") || code.equals("678")) {
            return "圣多美和普林西比";
        } else if (code.equals("SA") || code.equals("SAU") || code.equals("682")) {
            return "沙特阿拉伯";
        } else if (code.equals("SN") || code.equals("SEN") || code.equals("686")) {
            return "塞内加尔";
        } else if (code.equals("SC") || code.equals("SYC") || code.equals("690")) {
            return "塞舌尔";
        } else if (code.equals("SL") || code.equals("SLE") || code.equals("694")) {
            return "塞拉利昂";
        } else if (code.equals("SG") || code.equals("SGP") || code.equals("702")) {
            return "新加坡";
        } else if (code.equals("SK") || code.equals("SVK") || code.equals("703")) {
            return "斯洛伐克";
        } else if (code.equals("SI") || code.equals("SVN") || code.equals("705")) {
            return "斯洛文尼亚";
        } else if (code.equals("SB") || code.equals("SLB") || code.equals("090")) {
            return "所罗门群岛";
        } else if (code.equals("SO") || code.equals("SOM") || code.equals("706")) {
            return "索马里";
        } else if (code.equals("ZA") || code.equals("ZAF") || code.equals("710")) {
            return "南非";
        } else if (code.equals("GS") || code.equals("SGS") || code.equals("239")) {
            return "南乔治亚岛和南桑德韦奇岛";
        } else if (code.equals("ES") || code.equals("ESP") || code.equals("724")) {
            return "西班牙";
        } else if (code.equals("LK") || code.equals("LKA") || code.equals("144")) {
            return "斯里兰卡";
        } else if (code.equals("SD") || code.equals("SDN") || code.equals("736")) {
            return "苏丹";
        } else if (code.equals("SR") || code.equals("SUR") || code.equals("740")) {
            return "苏里南";
        } else if (code.equals("SJ") || code.equals("SJM") || code.equals("744")) {
            return "斯瓦尔巴群岛";
        } else if (code.equals("SZ") || code.equals("SWZ") || code.equals("748")) {
            return "斯威士兰";
        } else if (code.equals("SE") || code.equals("SWE") || code.equals("752")) {
            return "瑞典";
        } else if (code.equals("CH") || code.equals("CHE") || code.equals("756")) {
            return "瑞士";
        } else if (code.equals("SY") || code.equals("SYR") || code.equals("760")) {
            return "叙利亚";
        } else if (code.equals("TJ") || code.equals("TJK") || code.equals("762")) {
            return "塔吉克斯坦";
        } else if (code.equals("TZ") || code.equals("TZA") || code.equals("834")) {
            return "坦桑尼亚";
        } else if (code.equals("TH") || code.equals("THA") || code.equals("764")) {
            return "泰国";
        } else if (code.equals("TG") || code.equals("TGO") || code.equals("768")) {
            return "多哥";
        } else if (code.equals("TK") || code.equals("TKL") || code.equals("772")) {
            return "托克劳";
        } else if (code.equals("TO") || code.equals("TON") || code.equals("776")) {
            return "汤加";
        } else if (code.equals("TT") || code.equals("TTO") || code.equals("780")) {
            return "特立尼达和多巴哥";
        } else if (code.equals("TN") || code.equals("TUN") || code.equals("788")) {
            return "突尼斯";
        } else if (code.equals("TR") || code.equals("TUR") || code.equals("792")) {
            return "土耳其";
        } else if (code.equals("TM") || code.equals("TKM") || code.equals("795")) {
            return "土库曼斯坦";
        } else if (code.equals("TC") || code.equals("TCA") || code.equals("796")) {
            return "特克斯和凯科斯群岛";
        } else if (code.equals("TV") || code.equals("TUV") || code.equals("798")) {
            return "图瓦卢";
        } else if (code.equals("UG") || code.equals("UGA") || code.equals("800")) {
            return "乌干达";
        } else if (code.equals("UA") || code.equals("UKR") || code.equals("804")) {
            return "乌克兰";
        } else if (code.equals("AE") || code.equals("ARE") || code.equals("784")) {
            return "阿联酋";
        } else if (code.equals("GB") || code.equals("GBR") || code.equals("826")) {
            return "英国";
        } else if (code.equals("US") || code.equals("USA") || code.equals("840")) {
            return "美国";
        } else if (code.equals("UM") || code.equals("UMI") || code.equals("581")) {
            return "美国本土外小岛屿";
        } else if (code.equals("UY") || code.equals("URY") || code.equals("858")) {
            return "乌拉圭";
        } else if (code.equals("UZ") || code.equals("UZB") || code.equals("860")) {
            return "乌兹别克斯坦";
        } else if (code.equals("VU") || code.equals("VUT") || code.equals("548")) {
            return "瓦努阿图";
        } else if (code.equals("VA") || code.equals("VAT") || code.equals("336")) {
            return "梵蒂冈";
        } else if (code.equals("VE") || code.equals("VEN") || code.equals("862")) {
            return "委内瑞拉";
        } else if (code.equals("VN") || code.equals("VNM") || code.equals("704")) {
            return "越南";
        } else if (code.equals("VG") || code.equals("VGB") || code.equals("092")) {
            return "英属维尔京群岛";
        } else if (code.equals("VI") || code.equals("VIR") || code.equals("850")) {
            return "美属维尔京群岛";
        } else if (code.equals("WF") || code.equals("WLF") || code.equals("876")) {
            return "瓦利斯和富图纳";
        } else if (code.equals("EH") || code.equals("ESH") || code.equals("732")) {
            return "西撒哈拉";
        } else if (code.equals("YE") || code.equals("YEM") || code.equals("887")) {
            return "也门";
        } else if (code.equals("YU") || code.equals("YUG") || code.equals("891")) {
            return "南斯拉夫";
        } else if (code.equals("ZM") || code.equals("ZMB") || code.equals("894")) {
            return "赞比亚";
        } else if (code.equals("ZW") || code.equals("ZWE") || code.equals("716")) {
            return "津巴布韦";
        } else {
            // Any code not matched above, including an empty string from a blank field, returns
            // this fixed text instead of throwing.
            return "未知国家";
        }
    }
}
