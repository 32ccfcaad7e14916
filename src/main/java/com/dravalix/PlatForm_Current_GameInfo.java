package com.dravalix;

public class PlatForm_Current_GameInfo {
	String m_areaName;
	String m_areaID;
	String m_roleID;
	String m_roleName;
	int m_roleLevel;
	String m_gameUnionName;
	int m_gameGoldBalance;
	String m_profession;
	int m_rolePower;
	int m_roleGold;

	/**
	 * Package-private, so only classes in com.dravalix can create it. Strings start empty rather
	 * than null, and counts start at -1.
	 */
	PlatForm_Current_GameInfo() {
		this.m_areaName = "";
		this.m_areaID = "";
		this.m_roleID = "";
		this.m_roleName = "";
		this.m_roleLevel = -1;
		this.m_gameUnionName = "";
		this.m_gameGoldBalance = -1;
		this.m_profession = "";
		this.m_rolePower = -1;
		this.m_roleGold = -1;
	}
}
