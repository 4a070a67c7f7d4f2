package server;

/**
 * A user account. The public fields are the user object the app reads (data.UserInfo): every value a
 * string. fastjson reads users.json into these fields and writes them back out in replies.
 */
public class User {
	public String id = "";
	public String userName = "";
	public String nickname = "";
	public String mobileNo = "";
	public String headImgUrl = "";
	public String sex = "-1";
	public String birthday = "";
	public String email = "";
	public String qqNo = "";
	public String provinceCode = "";
	public String provinceName = "";
	public String cityCode = "";
	public String cityName = "";
	public String areaCode = "";
	public String areaName = "";
	public String address = "";
	public String vipType = "0";
	public String vipValidDate = "";
	public String meiCoin = "0";
	public String exp = "0";
	public String rankId = "1";
	public String rankScore = "0";
	public String normalTicketCount = "0";
	public String silverTicketCount = "0";
	public String goldTicketCount = "0";
	public String nicknameChange = "0";
	public String pwd = "";
	public String isPush = "1";
	public String isView = "1";
	// the profile that family A's screens read (its /profile/api/ and /r/ endpoints)
	public String payPoints = "0";
	public String rankPoints = "0";
	public String experiencePoints = "0";
	public String userMoney = "0.00";
	public String signature = "";
	public String bloodtype = "";
	public String school = "";
	public String hometown = "";
	public String relationship = "保密";
	public String lastLogin = "";
}
