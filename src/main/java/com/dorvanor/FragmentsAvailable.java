/*
 * Lists the screens the app can switch between and answers placement questions about them. Every
 * value asks to be added to the back stack and to be animated. isRightOf tells whether one screen
 * lies to the right of another along a fixed chain, and shouldAddItselfToTheRightOf names the
 * screens that a detail screen attaches beside.
 */
package com.dorvanor;

public enum FragmentsAvailable {
	//   fragment type
	UNKNOW,
	
	DIALER,            // 底部电话 
	HOMEHISTORY,       // 底部历史通话记录
	HISTORY,           // 详细通话记录 
	HISTORY_DETAIL,    // 历史详细记录
	CONTACTS,          // 底部联系人
	CONTACT,           // 联系人详情
	EDIT_CONTACT,      // 编辑联系人
	TONGHUAJILU,       // 底部对话记录
	DIAPLADCALL,       // 底部拨号通话界面
	ACCOUNT_SETTINGS,  // 账号设置
	SETTINGS,          // 底部设置
	NEWSETTINGS ,
	
	CHATLIST,	       // 底部信息列表   
	CHAT,			   // 对话窗口
	SET_CHONGZHI,      // 底部的充值界面
	SET_CHONGZHIKA,
	SET_MES,
	SET_QUERY,
	CHATDETEL,
	SYSMSG,
	CHARGE,
	SET_ALIPAY,
	CHARGE_CHOOSE,
	PACKAGES,

	;
	
	public boolean shouldAddToBackStack(){
		return true;
	}
	
	public boolean shouldAnimate(){
		return true;
	}
	
	/**
	 * The recursion walks the chain UNKNOW, HISTORY, HISTORY_DETAIL, CONTACTS, CONTACT,
	 * EDIT_CONTACT, DIALER, CHATLIST, with SETTINGS and CHAT both following CHATLIST and
	 * ACCOUNT_SETTINGS following SETTINGS. A value is right of any value earlier in that chain.
	 * For example, CONTACT.isRightOf(HISTORY) calls CONTACTS, then HISTORY_DETAIL, which matches
	 * HISTORY and returns true. The recursion ends at HISTORY, and values outside the chain return
	 * false.
	 */
	public boolean isRightOf(FragmentsAvailable fragment){
		// 在这个fragment 的右边 
		switch (this) {
		case UNKNOW:
			return false;
		case DIALER:
			return EDIT_CONTACT.isRightOf(fragment) || fragment == EDIT_CONTACT;
		
		case HOMEHISTORY:
			return false;
		case HISTORY:
			return fragment == UNKNOW;
		case HISTORY_DETAIL:
			return HISTORY.isRightOf(fragment) || fragment == HISTORY;	
		case CONTACTS:
			return HISTORY_DETAIL.isRightOf(fragment) || fragment == HISTORY_DETAIL;
		case CONTACT:
			return CONTACTS.isRightOf(fragment) || fragment == CONTACTS;
		case EDIT_CONTACT:
			return CONTACT.isRightOf(fragment) || fragment == CONTACT;
		case TONGHUAJILU:  //底部对话记录
			return false;
		case DIAPLADCALL:
			return false;
		case ACCOUNT_SETTINGS:
			return SETTINGS.isRightOf(fragment) || fragment == SETTINGS;
			
		case NEWSETTINGS :
			return false;
			
		case SETTINGS:  //底部设置界面
			return CHATLIST.isRightOf(fragment) || fragment == CHATLIST;
			
		case CHATLIST:       //底部信息列表界面
			return DIALER.isRightOf(fragment) || fragment == DIALER;
		case CHAT:       //底部详细信息界面
			return CHATLIST.isRightOf(fragment) || fragment == CHATLIST;
		case SET_CHONGZHI: //底部的充值界面
			return false;
			
		default:
			return false;
		}
	}
	
	/**
	 * Only four values can return true. EDIT_CONTACT accepts either CONTACT or CONTACTS.
	 */
	public boolean shouldAddItselfToTheRightOf(FragmentsAvailable fragment){
		// 应该 在 这个 fragment 的右边
		switch (this) {
		case HISTORY_DETAIL:
			return fragment == HISTORY;
		case CONTACT:
			return fragment == CONTACTS;
		case EDIT_CONTACT:
			return fragment == CONTACT || fragment == CONTACTS;
		case CHAT:
			return fragment == CHATLIST;
		default:
			return false;
		
		}
		
	}

}
