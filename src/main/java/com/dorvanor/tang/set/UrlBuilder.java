/*
 * Builds the GET request URLs for the account, balance, recharge and message endpoints. Each build
 * method adds HttpParam pairs to a list in a fixed order, and most add a "sign" value from
 * MD5.toMD5 over one identifier joined to UserConfig's sign_key. The list then goes to getUrl,
 * which joins host, page, "?" and the parameters. User state comes from the UserConfig singleton
 * held in config at construction, except in buildCharge, which calls getInstance on every use.
 */
package com.dorvanor.tang.set;

import java.util.ArrayList;
import java.util.List;

public class UrlBuilder {
	/**
	 * Every base URL ends in "/" because getUrl appends the page name directly with no separator
	 * of its own.
	 */
	public static final String KEEP_HOST = "http://mobile.callhost.example:8899/";
	public static final String KEEP_HOST2 = "http://msg.callhost.example:8899/";
	public static final String KEEP_HOST3 = "http://pay.callhost.example/recharge/service/";
	public static final String URL_DOWNLOAD = "http://biz.apphost.example/download/app/";
	public static final String URL_WAP = "http://wap.sitehost.example/";

	/**
	 * Page names are appended to one of the hosts above; PAGE_CHARGE is used only with KEEP_HOST3.
	 */
	public static final String PAGE_CALL = "call";
	public static final String PAGE_LOGIN = "reg";
	public static final String PAGE_FIND_PASSWORD = "find_password";
	public static final String PAGE_CHANGE_PASSWORD = "change_pwd";
	public static final String PAGE_SEARCH_BALANCE = "search_balance";
	public static final String PAGE_CHANGE_PHONE = "change_phone";
	public static final String PAGE_CHARGE = "pay.php";
	public static final String PAGE_MSGLIST = "msglist";
	public static final String PAGE_MODIFY_PWD = "modify_pwd";
	public static final String PAGE_GETMSG = "getmsg";

	/**
	 * Values the caller passes as serviceType to buildCharge, which sends them as "goodstype".
	 */
	public static final String CHARGE_GOODSTYPE_MONTHLY = "1";
	public static final String CHARGE_GOODSTYPE_DIRECTNESS = "2";
	/**
	 * Values the caller passes as payType to buildCharge, which sends them as "paytype".
	 */
	public static final String CHARGE_PAYTYPE_YIDONG = "29";
	public static final String CHARGE_PAYTYPE_LIANTONG = "36";
	public static final String CHARGE_PAYTYPE_DIANXIN = "38";
	public static final String CHARGE_PAYTYPE_AIKE = "98";

	private static final String SPLIT = "?";

	/**
	 * Fixed to the singleton that exists when this builder is made; if UserConfig.setNull runs
	 * later, this still points at the old object.
	 */
	private UserConfig config;

	public UrlBuilder() {
		config = UserConfig.getInstance();
	}

	// 充值参数
	public String buildCharge(String amount, String paycardNumber,
			String paycardPsw, String serviceType, String payType) {
		List<HttpParam> list = new ArrayList<HttpParam>();

		// buildCharge reads uid from the current singleton rather than from config, so it sees a
		// replacement instance made after setNull.
		String uid = UserConfig.getInstance().uid;
		list.add(new HttpParam("uid", uid));

		String src = "20";
		list.add(new HttpParam("src", src));

		// Prefixing "" turns a null argument into the text "null" instead of throwing; the same
		// holds for the other "" + value lines below.
		String paytype = "" + payType;
		list.add(new HttpParam("paytype", paytype));

		String goodstype = "" + serviceType;
		list.add(new HttpParam("goodstype", goodstype));

		String money = "" + amount;
		list.add(new HttpParam("money", money));

		String cardno = "" + paycardNumber;
		list.add(new HttpParam("cardno", cardno));

		String cardpwd = "" + paycardPsw;
		list.add(new HttpParam("cardpwd", cardpwd));

		String pv = "" + UserConfig.getInstance().pv;
		list.add(new HttpParam("pv", pv));

		String v = "" + UserConfig.getInstance().v;
		// Sent under the upper-case key "V", unlike the lower-case "v" in the other builders.
		list.add(new HttpParam("V", v));

		// The charge sign is computed over uid, not over the card or amount; String.valueOf makes
		// a null uid hash as "null".
		String sign = "" + MD5.toMD5(String.valueOf(UserConfig.getInstance().uid) + UserConfig.getInstance().sign_key);
		list.add(new HttpParam("sign", sign));

		return getUrl(KEEP_HOST3, PAGE_CHARGE, list);
	}

	// 注册登录
	public String buildLogin(String num, String pwd) {
		List<HttpParam> list = new ArrayList<HttpParam>();

		list.add(new HttpParam("phone", num));

		// The caller's plain password is replaced by the Misc.cryptDataByPwd result before it
		// enters the query.
		pwd = Misc.cryptDataByPwd(pwd);
		list.add(new HttpParam("pwd", pwd));

		// Taken from the static UserConfig.invite, which stays "" unless other code assigns it.
		String agent_id = UserConfig.invite;
		list.add(new HttpParam("agent_id", agent_id));

		String pv = config.pv;
		list.add(new HttpParam("pv", pv));

		String v = config.v;
		list.add(new HttpParam("v", v));

		String sign = MD5.toMD5(num + config.sign_key);
		list.add(new HttpParam("sign", sign));

		return getUrl(KEEP_HOST, PAGE_LOGIN, list);
	}

	// 修改密码
	public String buildAmendPassword(String num, String oldPwd, String newPwd) {
		List<HttpParam> list = new ArrayList<HttpParam>();

		list.add(new HttpParam("phone", num));

		oldPwd = Misc.cryptDataByPwd(oldPwd);
		list.add(new HttpParam("old_pwd", oldPwd));

		newPwd = Misc.cryptDataByPwd(newPwd);
		list.add(new HttpParam("new_pwd", newPwd));

		String sign = MD5.toMD5(num + config.sign_key);
		list.add(new HttpParam("sign", sign));

		return getUrl(KEEP_HOST, PAGE_CHANGE_PASSWORD, list);
	}

	// 查询余额
	public String buildBalance() {
		List<HttpParam> list = new ArrayList<HttpParam>();

		String uid = config.uid;
		list.add(new HttpParam("uid", uid));

		// Uses the password held in config, so UserConfig.getUserConfig must have loaded it from
		// preferences first or an empty string is encrypted.
		String pwd = config.pwd;
		pwd = Misc.cryptDataByPwd(pwd);
		list.add(new HttpParam("pwd", pwd));

		String sign = MD5.toMD5(String.valueOf(config.uid) + config.sign_key);
		list.add(new HttpParam("sign", sign));

		return getUrl(KEEP_HOST, PAGE_SEARCH_BALANCE, list);
	}

	// 换绑手机号码
	public String buildChangeNumber(String pwd, String oldPhone, String newPhone) {
		List<HttpParam> list = new ArrayList<HttpParam>();

		String cryptedPwd = Misc.cryptDataByPwd(pwd);
		list.add(new HttpParam("pwd", cryptedPwd));

		list.add(new HttpParam("old_phone", oldPhone));

		list.add(new HttpParam("new_phone", newPhone));

		// Here the sign is over the old phone number, which must match what the server pairs with
		// the encrypted password.
		String sign = MD5.toMD5(oldPhone + config.sign_key);
		list.add(new HttpParam("sign", sign));

		return getUrl(KEEP_HOST, PAGE_CHANGE_PHONE, list);
	}

	// 消息列表链接
	public String buildAicallService() {
		List<HttpParam> list = new ArrayList<HttpParam>();

		String pv = config.pv;
		list.add(new HttpParam("pv", pv));

		String v = config.v;
		list.add(new HttpParam("v", v));

		// "sc" carries the JVM's current total heap size in bytes as decimal text, for example
		// 8388608.
		long mem = Runtime.getRuntime().totalMemory();
		String memInfo = Long.toString(mem);
		list.add(new HttpParam("sc", memInfo));

		return getUrl(KEEP_HOST2, PAGE_MSGLIST, list);

	}

	// 找回密码
	public String buildFindPassword(String num) {
		List<HttpParam> list = new ArrayList<HttpParam>();

		list.add(new HttpParam("phone", num));

		String sign = MD5.toMD5(num + config.sign_key);
		list.add(new HttpParam("sign", sign));

		return getUrl(KEEP_HOST, PAGE_FIND_PASSWORD, list);
	}

	// 广告消息
	public String buildAdvertise(String id) {
		List<HttpParam> list = new ArrayList<HttpParam>();

		String pv = config.pv;
		list.add(new HttpParam("pv", pv));

		String v = config.v;
		list.add(new HttpParam("v", v));

		list.add(new HttpParam("id", id));

		return getUrl(KEEP_HOST2, PAGE_GETMSG, list);
	}

	/**
	 * The result is host, then page, then "?", then the joined parameters, with no URL encoding
	 * added here.
	 */
	public static String getUrl(String host, String page, List<HttpParam> params) {
		return host + page + SPLIT + getParam(params);
	}

	/**
	 * Requires a non-empty list: params.get(0) throws IndexOutOfBoundsException on an empty one.
	 * Every builder in this class adds at least two entries.
	 */
	private static String getParam(List<HttpParam> params) {
		StringBuffer sb = new StringBuffer();
		HttpParam p = params.get(0);
		sb.append(p.toString());
		// Starts at 1 and puts "&" before each later entry, so three params give "a&b&c" with no
		// leading or trailing separator.
		for (int i = 1; i < params.size(); i++) {
			p = params.get(i);
			sb.append("&").append(p.toString());
		}
		return sb.toString();
	}
}
