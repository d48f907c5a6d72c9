/*
 * Seeds an ORMLite-backed accounting database with fixed default rows: bill types, fund accounts
 * and books, each written through a Dao by long runs of create calls with literal values.
 * addDefaultData seeds all three groups inside one transaction, while upgradeV3 empties the
 * bill-type table and rewrites only the bill-type set. Bill types come from seven helpers. Three
 * of them receive and return a running sort position that addBillTypeData threads between them;
 * the other four count from 0 on their own. Only the book group checks for an existing row before
 * inserting, and the class keeps no fields, so every call depends solely on the helper or DAOs
 * passed in.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Every member is static and works only through its arguments. addBookType and addBillTypeData are
 * public, so they can also run on their own, outside the transaction that addDefaultData opens.
 */
public class GenerateDefaultData {

	/**
	 * Writes bill types, then accounts, then books, all inside the Callable handed to callInTransaction, and
	 * returns the sum of the three helpers' results. With the bill-type part contributing 378,
	 * that sum is not a row count.
	 */
	public static int addDefaultData(DBHelper helper) throws SQLException {
		// The connection source comes from helper, and call() runs inside one transaction. ORMLite
		// commits when call() returns normally and rolls back when it throws. Whatever call()
		// returns becomes the return of addDefaultData.
		return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				int rowCount = 0;
				// All three DAOs are fetched from helper before the first write, so a getter that
				// throws ends call() with nothing inserted.
				Dao<BillType, String> billTypeDao = helper.getBillTypeDao();
				Dao<FundAccount, String> accountTypeDao = helper.getFundAccountDao();
				Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();

				// Bill types go first. If any write here or below throws, call() stops at that
				// point, the later groups are not reached in this call, and the exception leaves
				// call() for callInTransaction.
				rowCount += addBillTypeData(billTypeDao);
				// Accounts follow the bill types. addAccountType returns the literal 14 rather
				// than a sum of create results, so this term is 14 whenever its fourteen create
				// calls finish without throwing.
				rowCount += addAccountType(accountTypeDao);
				// Books come last. addBookType contributes 0 when a book with id "1001" already
				// exists. In that case only the book group is skipped, and the bill types and
				// accounts written above still go through in this same call.
				rowCount += addBookType(booksTypeDao);

				// Worked sum, assuming each book create reports one row: 378 + 14 + 40 = 432 when
				// no book "1001" exists, and 378 + 14 + 0 = 392 when it does.
				return rowCount;
			}
		});
	}

	/**
	 * Inserts fourteen FundAccount rows whose first argument runs from "1" to "14", each with a
	 * string starting "ft_" and a hex colour. Nothing is checked beforehand and the int results of
	 * create are discarded. A failing create throws out of the method, and the later rows are not
	 * written.
	 */
	private static int addAccountType(Dao<FundAccount, String> accountTypeDao) throws SQLException {
		int rowCount = 0;
		// One Date is taken before the first insert and handed to all fourteen constructors, so
		// every account row carries the same time value.
		Date date = new Date();
		// Three of these "ft_" strings also appear as the fifth argument of bill types in
		// createSpecialBillType: "ft_yingshouqian", "ft_qiankuan" and "ft_cash". Renaming one here
		// leaves those bill-type literals as they are.
		accountTypeDao.create(new FundAccount("1", "现金", null, "ft_cash", null, null, "#fc7a60", date));
		accountTypeDao.create(new FundAccount("2", "储蓄卡", null, "ft_chuxuka", null, null, "#b1c23e", date));
		accountTypeDao.create(new FundAccount("3", "信用卡", null, "ft_creditcard", null, null, "#5a98de", date));
		// Rows "4", "5", "6", "7", "9", "10" and "12" pass a non-null third argument, and the
		// other seven pass null there. The fifth and sixth arguments are null in all fourteen
		// rows.
		accountTypeDao.create(new FundAccount("4", "投资账户", "基金账户、证券账户", "ft_invest", null, null, "#8bb84a", date));
		accountTypeDao.create(new FundAccount("5", "货币基金", "宝宝类", "ft_huobijijin", null, null, "#a883d8", date));
		accountTypeDao.create(new FundAccount("6", "实物储值卡", "购物卡、公交卡等", "ft_shiwuka", null, null, "#20cac0", date));
		accountTypeDao.create(new FundAccount("7", "网络充值账户", "9188彩票、摩拜", "ft_wangluochongzhi", null, null, "#fab059", date));
		accountTypeDao.create(new FundAccount("8", "住房公积金", null, "ft_house", null, null, "#ef6161", date));
		accountTypeDao.create(new FundAccount("9", "应收钱款", "借款", "ft_yingshouqian", null, null, "#f1658c", date));
		accountTypeDao.create(new FundAccount("10", "借出款", "应收钱款", "ft_jiechukuan", null, null, "#a883d8", date));
		accountTypeDao.create(new FundAccount("11", "欠款", null, "ft_qiankuan", null, null, "#a883d8", date));

		// The last three rows share the colour "#2793cb", just as rows "5", "10" and "11" share
		// "#a883d8". Nothing in this method keeps colours distinct.
		accountTypeDao.create(new FundAccount("12", "社保", "医保", "ft_shebao", null, null, "#2793cb", date));
		accountTypeDao.create(new FundAccount("13", "支付宝", null, "ft_zhifubao", null, null, "#2793cb", date));
		accountTypeDao.create(new FundAccount("14", "微信钱包", null, "ft_weixin", null, null, "#2793cb", date));
		// The 14 is set by hand to match the create calls above. Adding or removing an account row
		// without changing it makes the returned value differ from the number of rows written.
		rowCount = 14;
		return rowCount;
	}

	/**
	 * Inserts forty BooksType rows, but only when book "1001" is absent; otherwise it writes
	 * nothing and returns 0. Unlike the account and bill-type helpers, this method returns the sum
	 * of what each create reports.
	 */
	public static int addBookType(Dao<BooksType, String> booksTypeDao) throws SQLException {
		int rowCount = 0;
		// queryForId yields null when no row has that id. Only "1001" is looked up, so its
		// presence alone decides whether all forty inserts are skipped, whatever the state of
		// "1002" to "1040".
		BooksType item = booksTypeDao.queryForId("1001"); //已有默认账本则不再插入
		// A non-null row returns before any insert, so a repeat call writes no books and leaves
		// the other groups to proceed on their own.
		if (item != null){
			return rowCount;
		}
		// ORMLite's create reports the number of rows it inserted, so a full run adds 1 forty
		// times. Ids run from "1001" to "1040" and the third argument is the id minus 1000, from 1
		// to 40. Every row passes "" as the second argument and 0 as the fifth.
		rowCount += booksTypeDao.create(new BooksType("1001", "", 1, "bk_moren", 0));
		rowCount += booksTypeDao.create(new BooksType("1002", "", 2, "bk_zhuangxiu", 0));
		rowCount += booksTypeDao.create(new BooksType("1003", "", 3, "bk_jiehun", 0));
		rowCount += booksTypeDao.create(new BooksType("1004", "", 4, "bk_shengyi", 0));
		rowCount += booksTypeDao.create(new BooksType("1005", "", 5, "bk_lvxing", 0));
		rowCount += booksTypeDao.create(new BooksType("1006", "", 6, "bk_qiche", 0));
		rowCount += booksTypeDao.create(new BooksType("1007", "", 7, "bk_renqing", 0));
		rowCount += booksTypeDao.create(new BooksType("1008", "", 8, "bk_jucan", 0));
		rowCount += booksTypeDao.create(new BooksType("1009", "", 9, "bk_zufang", 0));
		rowCount += booksTypeDao.create(new BooksType("1010", "", 10, "bk_tuandui", 0));
		rowCount += booksTypeDao.create(new BooksType("1011", "", 11, "bk_class", 0));
		rowCount += booksTypeDao.create(new BooksType("1012", "", 12, "bk_house", 0));
		rowCount += booksTypeDao.create(new BooksType("1013", "", 13, "bk_chuchai", 0));
		rowCount += booksTypeDao.create(new BooksType("1014", "", 14, "bk_yifu", 0));
		rowCount += booksTypeDao.create(new BooksType("1015", "", 15, "bk_family", 0));
		rowCount += booksTypeDao.create(new BooksType("1016", "", 16, "bk_shopping", 0));
		rowCount += booksTypeDao.create(new BooksType("1017", "", 17, "bk_shenghuo", 0));
		rowCount += booksTypeDao.create(new BooksType("1018", "", 18, "bk_movie", 0));
		rowCount += booksTypeDao.create(new BooksType("1019", "", 19, "bk_hufu", 0));
		rowCount += booksTypeDao.create(new BooksType("1020", "", 20, "bk_qiankuan", 0));
		rowCount += booksTypeDao.create(new BooksType("1021", "", 21, "bk_jiechu", 0));
		rowCount += booksTypeDao.create(new BooksType("1022", "", 22, "bk_sport", 0));
		rowCount += booksTypeDao.create(new BooksType("1023", "", 23, "bk_licai", 0));
		rowCount += booksTypeDao.create(new BooksType("1024", "", 24, "bk_pet", 0));
		rowCount += booksTypeDao.create(new BooksType("1025", "", 25, "bk_school", 0));
		rowCount += booksTypeDao.create(new BooksType("1026", "", 26, "bk_taobao", 0));
		rowCount += booksTypeDao.create(new BooksType("1027", "", 27, "bk_jiaoyu", 0));
		rowCount += booksTypeDao.create(new BooksType("1028", "", 28, "bk_yule", 0));
		rowCount += booksTypeDao.create(new BooksType("1029", "", 29, "bk_baoxiao", 0));
		rowCount += booksTypeDao.create(new BooksType("1030", "", 30, "bk_meirong", 0));
		rowCount += booksTypeDao.create(new BooksType("1031", "", 31, "bk_yiliao", 0));
		rowCount += booksTypeDao.create(new BooksType("1032", "", 32, "bk_canyin", 0));
		rowCount += booksTypeDao.create(new BooksType("1033", "", 33, "bk_shucai", 0));
		rowCount += booksTypeDao.create(new BooksType("1034", "", 34, "bk_jiaju", 0));
		rowCount += booksTypeDao.create(new BooksType("1035", "", 35, "bk_yinger", 0));
		rowCount += booksTypeDao.create(new BooksType("1036", "", 36, "bk_yingye", 0));
		rowCount += booksTypeDao.create(new BooksType("1037", "", 37, "bk_shui", 0));
		rowCount += booksTypeDao.create(new BooksType("1038", "", 38, "bk_fuwu", 0));
		rowCount += booksTypeDao.create(new BooksType("1039", "", 39, "bk_xiebao", 0));
		rowCount += booksTypeDao.create(new BooksType("1040", "", 40, "bk_weixiu", 0));
		// After a full run this returns 40 when each create reports one row. A create that throws
		// ends the method with no value returned, and the books after it are not written.
		return rowCount;
	}

	/**
	 * Writes the whole bill-type set of 245 rows through seven helpers and returns 378, a running
	 * total rather than a row count. Nothing here checks for rows already present. The method is
	 * shared by addDefaultData and upgradeV3.
	 */
	public static int addBillTypeData(Dao<BillType, String> billTypeDao) throws SQLException {
		// order both supplies sort positions to the first three helpers and accumulates their
		// returns. Java passes ints by value, so order++ inside a helper moves only the helper's
		// copy, and this local changes only through the += steps below.
		int order = 2;
		// order = 2 + createSpecialBillType(dao, 2). That helper gives positions 2 to 13 to its
		// twelve rows and returns 14, the next free position. The result is added rather than
		// assigned, so order becomes 16, not 14.
		order += createSpecialBillType(billTypeDao, order);
		// Called with 16, the 81 default rows take positions 16 to 96 and the helper returns 97,
		// so order becomes 16 + 97 = 113. Positions 14, 15 and 97 to 112 are given to none of
		// these rows.
		order += createDefaultBooksBillType(billTypeDao, order);
		// Called with 113, the 91 custom rows take positions 113 to 203 and the helper returns
		// 204, so order becomes 113 + 204 = 317.
		order += createCustomBillType(billTypeDao, order);

		// The last four helpers take no position and each counts from 0, so each returns its own
		// row count: 21 here, giving 338. Their positions start again at 0, so they overlap one
		// another and the low positions already given to the special rows.
		order += createBusinessBillType(billTypeDao);
		// createMarryBillType adds 15, giving 353.
		order += createMarryBillType(billTypeDao);
		// createDecorateBillType adds 15, giving 368.
		order += createDecorateBillType(billTypeDao);
		// createTourBillType adds 10, giving the final 378. Rows written in all: 12 + 81 + 91 + 21
		// + 15 + 15 + 10 = 245.
		order += createTourBillType(billTypeDao);
		return order;
	}

	/**
	 * Writes twelve rows with first arguments "1" to "12". Each row passes "0" as the fourth
	 * argument and 2 as the sixth, the only rows here using 2. Positions run on from the order
	 * passed in, and the method returns the position after the last row, which is 14 when called
	 * with 2.
	 */
	private static int createSpecialBillType(Dao<BillType, String> billTypeDao, int order) throws SQLException {
		// The third argument alternates 0 and 1 across rows "1" to "10" and is 1 for both "11" and
		// "12".
		billTypeDao.create(new BillType("1", "余额变更（平账收入）", 0, "0", "bt_pingzhangshouru", 2, order++, 0, null, "#9382ad"));
		billTypeDao.create(new BillType("2", "余额变更（平账支出）", 1, "0", "bt_pingzhangzhichu", 2, order++, 0, null, "#2b5e7d"));
		billTypeDao.create(new BillType("3", "转入", 0, "0", "bt_zhuanru", 2, order++, 0, null, "#993f84"));
		billTypeDao.create(new BillType("4", "转出", 1, "0", "bt_zhuanchu", 2, order++, 0, null, "#4a8984"));

		// Rows "5" and "6" share the icon string "bt_interest". createDefaultBooksBillType uses
		// the same string, and createCustomBillType builds it twice.
		billTypeDao.create(new BillType("5", "借贷利息收入", 0, "0", "bt_interest", 2, order++, 0, null, "#993f84"));
		billTypeDao.create(new BillType("6", "借贷利息支出", 1, "0", "bt_interest", 2, order++, 0, null, "#4a8984"));
		// Rows "7" to "11" pass strings beginning "ft_" where every other bill type passes a "bt_"
		// string. Rows "7" and "9" also repeat the colour of account "9".
		billTypeDao.create(new BillType("7", "借贷变更收入", 0, "0", "ft_yingshouqian", 2, order++, 0, null, "#f1658c"));
		billTypeDao.create(new BillType("8", "借贷变更支出", 1, "0", "ft_qiankuan", 2, order++, 0, null, "#5a98de"));
		billTypeDao.create(new BillType("9", "借贷余额转入", 0, "0", "ft_yingshouqian", 2, order++, 0, null, "#f1658c"));
		billTypeDao.create(new BillType("10", "借贷余额转出", 1, "0", "ft_qiankuan", 2, order++, 0, null, "#5a98de"));
		billTypeDao.create(new BillType("11", "分期还款本金", 1, "0", "ft_cash", 2, order++, 0, null, "#FC7A60"));
		billTypeDao.create(new BillType("12", "分期还款费率", 1, "0", "bt_shouxufei", 2, order++, 0, null, "#CCB530"));
		return order;
	}

	/**
	 * Writes ten rows with fourth argument "4", numbered from its own counter at positions 0 to 9,
	 * and returns 10. The third argument is 1 for the nine rows "1114" to "1126" and 0 for "2049".
	 * Every row passes 1 as the sixth argument.
	 */
	private static int createTourBillType(Dao<BillType, String> billTypeDao) throws SQLException {
		int order = 0;
		billTypeDao.create(new BillType("1114", "参团费", 1, "4", "bt_cantuan", 1, order++, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1117", "小吃", 1, "4", "bt_xiaochi", 1, order++, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1119", "纪念品", 1, "4", "bt_jinianpin", 1, order++, 0, null, "#11a4d4"));
		billTypeDao.create(new BillType("1121", "火车", 1, "4", "bt_huoche", 1, order++, 0, null, "#27a26f"));
		billTypeDao.create(new BillType("1122", "的士", 1, "4", "bt_dishi", 1, order++, 0, null, "#66b34a"));
		billTypeDao.create(new BillType("1123", "旅行装备", 1, "4", "bt_lvxing", 1, order++, 0, null, "#ff8b4c"));
		billTypeDao.create(new BillType("1124", "数码装备", 1, "4", "bt_digital", 1, order++, 0, null, "#2a509f"));
		billTypeDao.create(new BillType("1125", "租赁费", 1, "4", "bt_zuchangdi", 1, order++, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("1126", "导游费", 1, "4", "bt_daoyou", 1, order++, 0, null, "#be7330"));
		billTypeDao.create(new BillType("2049", "赞助费", 0, "4", "bt_zanzhu", 1, order++, 0, null, "#66b34a"));
		return order;
	}

	/**
	 * Writes fifteen rows with fourth argument "3" at positions 0 to 14 and returns 15. Fourteen
	 * rows pass 1 as the third argument, and the last row, "2045", passes 0. The icon "bt_jiancai"
	 * serves both "1095" and "1103".
	 */
	private static int createDecorateBillType(Dao<BillType, String> billTypeDao) throws SQLException {
		int order = 0;
		billTypeDao.create(new BillType("1095", "家装建材", 1, "3", "bt_jiancai", 1, order++, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1096", "地板地砖", 1, "3", "bt_diban", 1, order++, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1097", "灯具照明", 1, "3", "bt_dengju", 1, order++, 0, null, "#11a4d4"));
		billTypeDao.create(new BillType("1098", "厨房卫浴", 1, "3", "bt_weiyu", 1, order++, 0, null, "#35a879"));
		billTypeDao.create(new BillType("1099", "家具", 1, "3", "bt_jiaju", 1, order++, 0, null, "#2793cb"));
		billTypeDao.create(new BillType("1100", "家用装饰 ", 1, "3", "bt_buzhi", 1, order++, 0, null, "#b4a81e"));
		billTypeDao.create(new BillType("1101", "门窗", 1, "3", "bt_menchuang", 1, order++, 0, null, "#d969ba"));
		billTypeDao.create(new BillType("1102", "窗帘", 1, "3", "bt_chuanglian", 1, order++, 0, null, "#de4266"));
		billTypeDao.create(new BillType("1103", "室内设计费", 1, "3", "bt_jiancai", 1, order++, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1104", "人工费", 1, "3", "bt_rengong", 1, order++, 0, null, "#d96c4b"));
		billTypeDao.create(new BillType("1105", "水电工", 1, "3", "bt_diangong", 1, order++, 0, null, "#647ede"));
		billTypeDao.create(new BillType("1106", "管理费", 1, "3", "bt_guanli", 1, order++, 0, null, "#5f6cb9"));
		billTypeDao.create(new BillType("1109", "家电", 1, "3", "bt_jiadian", 1, order++, 0, null, "#2ab5a9"));
		billTypeDao.create(new BillType("1110", "杂费", 1, "3", "bt_zafei", 1, order++, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("2045", "赞助费", 0, "3", "bt_zanzhu", 1, order++, 0, null, "#44c6bb"));
		return order;
	}

	/**
	 * Writes fifteen rows with fourth argument "2" at positions 0 to 14 and returns 15. As in
	 * createDecorateBillType and createTourBillType, only the final row, "2039", passes 0 as the
	 * third argument.
	 */
	private static int createMarryBillType(Dao<BillType, String> billTypeDao) throws SQLException {
		int order = 0;
		billTypeDao.create(new BillType("1077", "结婚照", 1, "2", "bt_jiehunzhao", 1, order++, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1078", "装饰家具", 1, "2", "bt_furniture", 1, order++, 0, null, "#2793cb"));
		billTypeDao.create(new BillType("1080", "聘礼", 1, "2", "bt_pinli", 1, order++, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1081", "婚礼", 1, "2", "bt_hunli", 1, order++, 0, null, "#11a4d4"));
		billTypeDao.create(new BillType("1082", "礼服", 1, "2", "bt_lifu", 1, order++, 0, null, "#27a26f"));
		billTypeDao.create(new BillType("1083", "酒席", 1, "2", "bt_jiuxi", 1, order++, 0, null, "#66b34a"));
		billTypeDao.create(new BillType("1085", "喜帖喜糖", 1, "2", "bt_xitang", 1, order++, 0, null, "#de4266"));
		billTypeDao.create(new BillType("1086", "回客礼", 1, "2", "bt_huikeli", 1, order++, 0, null, "#ff8b4c"));
		billTypeDao.create(new BillType("1087", "婚庆服务", 1, "2", "bt_hunqing", 1, order++, 0, null, "#d96c4b"));
		billTypeDao.create(new BillType("1088", "结婚蛋糕", 1, "2", "bt_hunli_dangao", 1, order++, 0, null, "#647ede"));
		billTypeDao.create(new BillType("1089", "司仪费", 1, "2", "bt_siyi", 1, order++, 0, null, "#5f6cb9"));
		billTypeDao.create(new BillType("1090", "租场地", 1, "2", "bt_zuchangdi", 1, order++, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("1091", "布置费", 1, "2", "bt_buzhi", 1, order++, 0, null, "#b4a81e"));
		billTypeDao.create(new BillType("1092", "造型化妆", 1, "2", "bt_zaoxing", 1, order++, 0, null, "#be7330"));
		billTypeDao.create(new BillType("2039", "赞助费", 0, "2", "bt_zanzhu", 1, order++, 0, null, "#66b34a"));
		return order;
	}

	/**
	 * Writes twenty-one rows with fourth argument "1" at positions 0 to 20 and returns 21. The
	 * fifteen rows "1058" to "1075" pass 1 as the third argument, and the six rows "2028" to
	 * "2034" pass 0. "bt_maifangtuihuo", "bt_maifangtuikuan" and "bt_shuifei" each appear once
	 * with 1 and once with 0.
	 */
	private static int createBusinessBillType(Dao<BillType, String> billTypeDao) throws SQLException {
		int order = 0;
		// Position 0 here is also given to "1077", "1095" and "1114", the first rows of the other
		// three zero-based helpers.
		billTypeDao.create(new BillType("1058", "进货", 1, "1", "bt_jinhuo", 1, order++, 0, null, "#ee9f2c"));
		billTypeDao.create(new BillType("1059", "材料费", 1, "1", "bt_cailiao", 1, order++, 0, null, "#379647"));
		billTypeDao.create(new BillType("1060", "运输费", 1, "1", "bt_yunshu", 1, order++, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1061", "营销推广", 1, "1", "bt_tuiguang", 1, order++, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1062", "办公费用", 1, "1", "bt_bangong", 1, order++, 0, null, "#2dafd9"));
		// "bt_zuchangdi" with colour "#b05c5c" also appears in createMarryBillType and
		// createTourBillType.
		billTypeDao.create(new BillType("1063", "租金", 1, "1", "bt_zuchangdi", 1, order++, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("1064", "人工薪资", 1, "1", "bt_xinzi", 1, order++, 0, null, "#d969ba"));
		billTypeDao.create(new BillType("1065", "买方退货", 1, "1", "bt_maifangtuihuo", 1, order++, 0, null, "#e0866b"));
		billTypeDao.create(new BillType("1066", "买方退款", 1, "1", "bt_maifangtuikuan", 1, order++, 0, null, "#b5a922"));
		billTypeDao.create(new BillType("1067", "通信费", 1, "1", "bt_tongxin", 1, order++, 0, null, "#958a3c"));
		billTypeDao.create(new BillType("1068", "生产设备", 1, "1", "bt_shebei", 1, order++, 0, null, "#6e86e0"));
		billTypeDao.create(new BillType("1071", "税费", 1, "1", "bt_shuifei", 1, order++, 0, null, "#e16d6d"));
		billTypeDao.create(new BillType("1072", "坏账", 1, "1", "bt_huaizhang", 1, order++, 0, null, "#468a3d"));
		billTypeDao.create(new BillType("1074", "保险", 1, "1", "bt_baoxian", 1, order++, 0, null, "#d13e3e"));
		billTypeDao.create(new BillType("1075", "罚款", 1, "1", "bt_fakuan", 1, order++, 0, null, "#f8703f"));
		billTypeDao.create(new BillType("2028", "应收款", 0, "1", "bt_yingshou", 1, order++, 0, null, "#66b34a"));
		billTypeDao.create(new BillType("2029", "销售额",0, "1", "bt_xiaoshoue", 1, order++, 0, null, "#2bbeb2"));
		billTypeDao.create(new BillType("2031", "卖方退货", 0, "1", "bt_maifangtuihuo", 1, order++, 0, null, "#e0866b"));
		billTypeDao.create(new BillType("2032", "卖方退款", 0, "1", "bt_maifangtuikuan", 1, order++, 0, null, "#b5a922"));
		billTypeDao.create(new BillType("2033", "退税", 0, "1", "bt_shuifei", 1, order++, 0, null, "#e16d6d"));
		billTypeDao.create(new BillType("2034", "投资", 0, "1", "bt_touzi", 1, order++, 0, null, "#d44f4f"));
		return order;
	}

	/**
	 * Writes 81 rows through the ten-argument constructor, each with 0 as the eighth argument and
	 * null as the ninth. Positions run on from the order passed in, so a start of 16 uses 16 to 96
	 * and returns 97. The first 25 rows pass 0 as the third argument and the remaining 56 pass 1.
	 */
	private static int createDefaultBooksBillType(Dao<BillType, String> billTypeDao, int order) throws SQLException {
		// "2018" at position 16 opens the first run and "1042" opens the second. Their labels
		// reappear as the group headings in the comments of createCustomBillType.
		billTypeDao.create(new BillType("2018", "赚钱", 0, "0", "bt_zhuanqian", 1, order++, 0, null, "#f25c5c"));

		// Rows "2001" to "2017" take positions 17 to 40. The fourth argument is "0" for most rows
		// and a comma-separated list such as "0,4" for others. The digits 1 to 4 in those lists
		// are the fourth arguments used by the four zero-based helpers.
		billTypeDao.create(new BillType("2001", "工资", 0, "0", "bt_wages", 1, order++, 0, null, "#e1861b"));
		billTypeDao.create(new BillType("2002", "奖金", 0, "0", "bt_bouns", 1, order++, 0, null, "#66b34a"));
		billTypeDao.create(new BillType("2003", "福利", 0, "0", "bt_fuli", 1, order++, 0, null, "#2bbeb2"));
		billTypeDao.create(new BillType("2004", "投资收益", 0, "0", "bt_invest", 1, order++, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("2005", "收红包", 0, "0,4", "bt_hongbao", 1, order++, 0, null, "#e15534"));
		billTypeDao.create(new BillType("2006", "兼职", 0, "0", "bt_jianzhi", 1, order++, 0, null, "#78a543"));
		billTypeDao.create(new BillType("2007", "生活费", 0, "0", "bt_shenghuofei", 1, order++, 0, null, "#be7330"));
		billTypeDao.create(new BillType("2008", "报销", 0, "0,1,4", "bt_baoxiao", 1, order++, 0, null, "#6691e9"));
		billTypeDao.create(new BillType("2009", "退款", 0, "0,2,3,4", "bt_tuikuan", 1, order++, 0, null, "#68b58a"));
		billTypeDao.create(new BillType("2012", "礼金", 0, "0,2", "bt_gift", 1, order++, 0, null, "#c62f2f"));
		billTypeDao.create(new BillType("2020", "借入款", 0, "0", "bt_jiechu", 1, order++, 0, null, "#b84848"));
		billTypeDao.create(new BillType("2010", "公积金", 0, "0", "bt_gongjijin", 1, order++, 0, null, "#eb4a64"));
		billTypeDao.create(new BillType("2011", "社保金", 0, "0", "bt_shebao", 1, order++, 0, null, "#359dc8"));
		// From "2013" through "2017", eleven rows, the sixth argument is 0 instead of 1.
		billTypeDao.create(new BillType("2013", "收款", 0, "0,3,4", "bt_shouzhai", 0, order++, 0, null, "#63671a"));
		billTypeDao.create(new BillType("2014", "贷款", 0, "0,1", "bt_daikuan", 0, order++, 0, null, "#B47100"));
		billTypeDao.create(new BillType("2015", "营业", 0, "0,1", "bt_yingye", 0, order++, 0, null, "#00A2F2"));
		billTypeDao.create(new BillType("2016", "意外收入", 0, "0,2,3,4", "bt_yiwai", 0, order++, 0, null, "#004cb6"));
		billTypeDao.create(new BillType("2021", "零花钱", 0, "0", "bt_lingyong", 0, order++, 0, null, "#9f5c1b"));
		billTypeDao.create(new BillType("2022", "租金", 0, "0", "bt_zujin", 0, order++, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("2023", "中奖", 0, "0", "bt_zhongjiang", 0, order++, 0, null, "#de4266"));
		billTypeDao.create(new BillType("2024", "佣金提成", 0, "0", "bt_yongjin", 0, order++, 0, null, "#68B58A"));
		billTypeDao.create(new BillType("2025", "利息", 0, "0", "bt_interest", 0, order++, 0, null, "#408637"));
		billTypeDao.create(new BillType("2026", "分红", 0, "0", "bt_fenhong", 0, order++, 0, null, "#ad492b"));
		billTypeDao.create(new BillType("2017", "其它", 0, "0,1,2,3,4", "bt_others", 0, order++, 0, null, "#626262"));

		// "1042" takes position 41, and the 22 rows through "1005" take positions 41 to 62, all
		// with 1 as the sixth argument.
		billTypeDao.create(new BillType("1042", "花钱", 1, "0", "bt_huaqian", 1, order++, 0, null, "#f26d49"));
		billTypeDao.create(new BillType("1000", "餐饮", 1, "0,3,4", "bt_food", 1, order++, 0, null, "#ee9d29"));
		billTypeDao.create(new BillType("1002", "交通", 1, "0,3,4", "bt_car", 1, order++, 0, null, "#83AA3F"));
		billTypeDao.create(new BillType("1003", "购物", 1, "0", "bt_shopping", 1, order++, 0, null, "#d56335"));
		billTypeDao.create(new BillType("1034", "发红包", 1, "0", "bt_hongbao", 1, order++, 0, null, "#d44f4f"));
		billTypeDao.create(new BillType("1035", "日用品", 1, "0", "bt_riyong", 1, order++, 0, null, "#11a4d4"));
		billTypeDao.create(new BillType("1036", "买菜", 1, "0", "bt_maicai", 1, order++, 0, null, "#27a26f"));
		billTypeDao.create(new BillType("1012", "水果", 1, "0", "bt_fruit", 1, order++, 0, null, "#66b34a"));
		billTypeDao.create(new BillType("1013", "零食", 1, "0", "bt_snack", 1, order++, 0, null, "#d969ba"));
		billTypeDao.create(new BillType("1037", "护肤美妆", 1, "0", "bt_meizhuang", 1, order++, 0, null, "#de4266"));
		billTypeDao.create(new BillType("1016", "服饰", 1, "0", "bt_clothes", 1, order++, 0, null, "#ff8b4c"));
		billTypeDao.create(new BillType("1001", "烟酒茶", 1, "0,2", "bt_tobacco", 1, order++, 0, null, "#4f8ed5"));
		billTypeDao.create(new BillType("1021", "育婴", 1, "0", "bt_baby", 1, order++, 0, null, "#d96c4b"));
		billTypeDao.create(new BillType("1038", "奶粉", 1, "0", "bt_naifen", 1, order++, 0, null, "#b4a81e"));
		billTypeDao.create(new BillType("1039", "尿布", 1, "0", "bt_niaobu", 1, order++, 0, null, "#958a3c"));
		billTypeDao.create(new BillType("1004", "娱乐", 1, "0,4", "bt_entertainment", 1, order++, 0, null, "#647ede"));
		billTypeDao.create(new BillType("1040", "电影", 1, "0", "bt_dianying", 1, order++, 0, null, "#5f6cb9"));
		billTypeDao.create(new BillType("1009", "住房", 1, "0", "bt_house", 1, order++, 0, null, "#b05c5c"));
		billTypeDao.create(new BillType("1010", "水电煤", 1, "0", "bt_water", 1, order++, 0, null, "#a66e16"));
		billTypeDao.create(new BillType("1007", "话费", 1, "0", "bt_recharge", 1, order++, 0, null, "#465a9b"));
		billTypeDao.create(new BillType("1020", "家用", 1, "0", "bt_jiayong", 1, order++, 0, null, "#be7330"));
		billTypeDao.create(new BillType("1005", "投资亏损", 1, "0", "bt_deficit", 1, order++, 0, null, "#408637"));


		// "1019" at position 63 is the last row in this method with 1 as the sixth argument. The
		// 33 rows from "1006" to "1033" pass 0 and take positions 64 to 96.
		billTypeDao.create(new BillType("1019", "礼金", 1, "0,3", "bt_gift", 1, order++, 0, null, "#c62f2f"));
		billTypeDao.create(new BillType("1006", "生活服务", 1, "0", "bt_service", 0, order++, 0, null, "#d13e3e"));
		billTypeDao.create(new BillType("1011", "食材", 1, "0", "bt_shicai", 0, order++, 0, null, "#f86e3c"));
		billTypeDao.create(new BillType("1018", "旅行", 1, "0", "bt_tourism", 0, order++, 0, null, "#78a354"));
		billTypeDao.create(new BillType("1041", "出差", 1, "0,1", "bt_chuchai", 0, order++, 0, null, "#426ab2"));
		billTypeDao.create(new BillType("1043", "酒店", 1, "0,2,4", "bt_jiudian", 0, order++, 0, null, "#766bc8"));
		billTypeDao.create(new BillType("1044", "机票", 1, "0,4", "bt_jipiao", 0, order++, 0, null, "#3c81ce"));
		billTypeDao.create(new BillType("1045", "生意", 1, "0", "bt_shengyi", 0, order++, 0, null, "#ad492b"));
		billTypeDao.create(new BillType("1032", "交税", 1, "0", "bt_jiaoshui", 0, order++, 0, null, "#e16b6b"));
		billTypeDao.create(new BillType("1029", "邮费", 1, "0", "bt_youfei", 0, order++, 0, null, "#6b883c"));
		billTypeDao.create(new BillType("1015", "家居", 1, "0", "bt_furniture", 0, order++, 0, null, "#2793cb"));
		billTypeDao.create(new BillType("1028", "数码", 1, "0", "bt_digital", 0, order++, 0, null, "#2c53ab"));
		billTypeDao.create(new BillType("1046", "电器", 1, "0", "bt_dianqi", 0, order++, 0, null, "#2bbeb2"));
		billTypeDao.create(new BillType("1014", "汽车", 1, "0", "bt_car", 0, order++, 0, null, "#83aa3f"));
		billTypeDao.create(new BillType("1047", "小孩零用", 1, "0", "bt_lingyong", 0, order++, 0, null, "#9f5c1b"));
		billTypeDao.create(new BillType("1026", "养宠", 1, "0", "bt_pet", 0, order++, 0, null, "#ab9444"));
		billTypeDao.create(new BillType("1023", "健身", 1, "0", "bt_sport", 0, order++, 0, null, "#07a1c2"));
		billTypeDao.create(new BillType("1048", "KTV", 1, "0", "bt_ktv", 0, order++, 0, null, "#9c4141"));
		billTypeDao.create(new BillType("1049", "游园", 1, "0,4", "bt_youyuan", 0, order++, 0, null, "#6691e9"));
		billTypeDao.create(new BillType("1008", "医药", 1, "0", "bt_medicine", 0, order++, 0, null, "#f25c5c"));
		billTypeDao.create(new BillType("1017", "美容美发", 1, "0", "bt_meirong", 0, order++, 0, null, "#fc7f58"));
		billTypeDao.create(new BillType("1050", "装修", 1, "0", "bt_zhuangxiu", 0, order++, 0, null, "#E1861B"));
		billTypeDao.create(new BillType("1022", "教育", 1, "0", "bt_education", 0, order++, 0, null, "#278f38"));
		billTypeDao.create(new BillType("1024", "结婚", 1, "0", "bt_marry", 0, order++, 0, null, "#e15534"));
		billTypeDao.create(new BillType("1025", "维修", 1, "0,1,", "bt_repair", 0, order++, 0, null, "#478E98"));
		billTypeDao.create(new BillType("1027", "清洁", 1, "0", "bt_clean", 0, order++, 0, null, "#359dc8"));
		billTypeDao.create(new BillType("1057", "保姆", 1, "0", "bt_baomu", 0, order++, 0, null, "#b3852b"));
		billTypeDao.create(new BillType("1051", "平账差额", 1, "0", "bt_chae", 0, order++, 0, null, "#917636"));
		billTypeDao.create(new BillType("1052", "手续费", 1, "0,1", "bt_shouxufei", 0, order++, 0, null, "#d4ba28"));
		billTypeDao.create(new BillType("1053", "佣金", 1, "0", "bt_yongjin", 0, order++, 0, null, "#68b58a"));
		billTypeDao.create(new BillType("1030", "利息", 1, "0", "bt_interest", 0, order++, 0, null, "#408637"));
		billTypeDao.create(new BillType("1031", "还钱", 1, "0", "bt_huankuan", 0, order++, 0, null, "#7b529b"));
		billTypeDao.create(new BillType("1056", "借出款", 1, "0", "bt_jiechu", 0, order++, 0, null, "#b84848"));
		// "1033" and "2017" are the only rows whose fourth argument lists all five digits,
		// "0,1,2,3,4".
		billTypeDao.create(new BillType("1033", "其它", 1, "0,1,2,3,4", "bt_others", 0, order++, 0, null, "#626262"));
		// When started at 16 this returns 97, the position after "1033".
		return order;
	}

	/**
	 * Writes 91 rows through a nine-argument BillType constructor that takes no colour. Each row
	 * passes "" as the second argument, "0" as the fourth, 0 as the sixth, 1 as the eighth and
	 * "root" as the ninth. Rows "3001" to "3064" pass 1 as the third argument and rows "4001" to
	 * "4027" pass 0. Positions run on from the order passed in, so a start of 113 returns 204.
	 */
	private static int createCustomBillType(Dao<BillType, String> billTypeDao, int order) throws SQLException {
		String iconSuffix = "bt_";
		String iconName = "chi";
		// iconSuffix holds the prefix "bt_", so the first icon string is "bt_" + "chi" = "bt_chi".
		// Before each later insert iconName is reassigned and iconId rebuilt. A create placed
		// before its iconId line would reuse the previous icon.
		String iconId = iconSuffix + iconName;
		// 花钱 - chi
		billTypeDao.create(new BillType("3001", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - car
		iconName = "car";
		iconId = iconSuffix + iconName;
		// "3002" gets "bt_car", the same string createDefaultBooksBillType gives to "1002" and
		// "1014".
		billTypeDao.create(new BillType("3002", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - house
		iconName = "house";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3003", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - child
		iconName = "child";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3004", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - ren
		iconName = "ren";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3005", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - xie
		iconName = "xie";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3006", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - gouwu
		iconName = "gouwu";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3007", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - qiu
		iconName = "qiu";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3008", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - chong
		iconName = "chong";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3009", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - qian
		iconName = "qian";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3010", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - feiji
		iconName = "feiji";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3011", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - shu
		iconName = "shu";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3012", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - zhaungxiu
		iconName = "zhaungxiu";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3013", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - money
		iconName = "money";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3014", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - dian
		iconName = "dian";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3015", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - caizhi
		iconName = "caizhi";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3016", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - hezi
		iconName = "hezi";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3017", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - baozhuang
		iconName = "baozhuang";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3018", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - qianbao
		iconName = "qianbao";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3019", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - taobao
		iconName = "taobao";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3020", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - youxi
		iconName = "youxi";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3021", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - wenju
		iconName = "wenju";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3022", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - wanju
		iconName = "wanju";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3023", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - menpiao
		iconName = "menpiao";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3024", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - dangao
		iconName = "dangao";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3025", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - food
		iconName = "food";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3026", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - traffic
		iconName = "traffic";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3027", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - shopping
		iconName = "shopping";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3028", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - snack
		iconName = "snack";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3029", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - meizhuang
		iconName = "meizhuang";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3030", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - riyong
		iconName = "riyong";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3031", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - maicai
		iconName = "maicai";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3032", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - fruit
		iconName = "fruit";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3033", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - luobo
		iconName = "luobo";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3034", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - shui
		iconName = "shui";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3035", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - clothes
		iconName = "clothes";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3036", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - entertainment
		iconName = "entertainment";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3037", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - deficit
		iconName = "deficit";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3038", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - recharge
		iconName = "recharge";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3039", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - service
		iconName = "service";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3040", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - shicai
		iconName = "shicai";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3041", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - tourism
		iconName = "tourism";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3042", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - chuchai
		iconName = "chuchai";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3043", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - jiudian
		iconName = "jiudian";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3044", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - meirong
		iconName = "meirong";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3045", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - shengyi
		iconName = "shengyi";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3046", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - jiaoshui
		iconName = "jiaoshui";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3047", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - youfei
		iconName = "youfei";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3048", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - furniture
		iconName = "furniture";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3049", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - clean
		iconName = "clean";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3050", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - sport
		iconName = "sport";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3051", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - ktv
		iconName = "ktv";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3052", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - youyuan
		iconName = "youyuan";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3053", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - medicine
		iconName = "medicine";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3054", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - repair
		iconName = "repair";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3055", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - education
		iconName = "education";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3056", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - marry
		iconName = "marry";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3057", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - baomu
		iconName = "baomu";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3058", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - chae
		iconName = "chae";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3059", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - interest
		iconName = "interest";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3060", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - shouxufei
		iconName = "shouxufei";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3061", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - yongjin
		iconName = "yongjin";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3062", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - huankuan
		iconName = "huankuan";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("3063", "", 1, "0", iconId, 0, order++, 1, "root"));
		// 花钱 - jiechu
		iconName = "jiechu";
		iconId = iconSuffix + iconName;
		// "3064" is the 64th row of the first run and takes position 113 + 63 = 176 when started
		// at 113.
		billTypeDao.create(new BillType("3064", "", 1, "0", iconId, 0, order++, 1, "root"));

		// 赚钱 - yingye
		iconName = "yingye";
		iconId = iconSuffix + iconName;
		// The second run starts here, with "4001" at position 177 and 0 as the third argument
		// instead of 1.
		billTypeDao.create(new BillType("4001", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - wages
		iconName = "wages";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4002", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - jianzhi
		iconName = "jianzhi";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4003", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - gift
		iconName = "gift";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4004", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - fuli
		iconName = "fuli";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4005", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - zujin
		iconName = "zujin";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4006", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - daikuan
		iconName = "daikuan";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4007", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - chaopiao
		iconName = "chaopiao";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4008", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - lixi
		iconName = "lixi";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4009", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - fenhong
		iconName = "fenhong";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4010", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - bouns
		iconName = "bouns";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4011", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - invest
		iconName = "invest";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4012", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - shenghuofei
		iconName = "shenghuofei";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4013", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - baoxiao
		iconName = "baoxiao";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4014", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - tuikuan
		iconName = "tuikuan";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4015", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - gift
		iconName = "gift";
		iconId = iconSuffix + iconName;
		// The icon string here matches that of "4004". Likewise "bt_daikuan" serves both "4007"
		// and "4021", and "bt_interest", "bt_yongjin" and "bt_jiechu" appear in both runs.
		billTypeDao.create(new BillType("4016", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - jiechu
		iconName = "jiechu";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4017", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - shebao
		iconName = "shebao";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4018", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - gongjijin
		iconName = "gongjijin";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4019", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - lingyong
		iconName = "lingyong";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4020", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - daikuan
		iconName = "daikuan";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4021", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - shouzhai
		iconName = "shouzhai";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4022", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - yiwai
		iconName = "yiwai";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4023", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - zhongjiang
		iconName = "zhongjiang";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4024", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - interest
		iconName = "interest";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4025", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - yongjin
		iconName = "yongjin";
		iconId = iconSuffix + iconName;
		billTypeDao.create(new BillType("4026", "", 0, "0", iconId, 0, order++, 1, "root"));
		// 赚钱 - huaqian
		iconName = "huaqian";
		iconId = iconSuffix + iconName;
		// "4027" takes position 203 when started at 113. Its icon, "bt_huaqian", matches that of
		// row "1042" in createDefaultBooksBillType.
		billTypeDao.create(new BillType("4027", "", 0, "0", iconId, 0, order++, 1, "root"));
		// For a start of 113 this returns 113 + 91 = 204, the position after the last row.
		return order;
	}


	/**
	 * Makes the billTypeDao.deleteBuilder().delete() call first, then writes the full default bill-type set after
	 * it returns. The result adds that call's int to the 378 from addBillTypeData.
	 */
	public static int upgradeV3(Dao<BillType, String> billTypeDao) throws SQLException {
		// Unlike addDefaultData, this method opens no transaction of its own. The delete and the
		// 245 inserts are grouped only by a transaction the caller may already hold.
		int order = 0;
		// A DeleteBuilder with no where clause removes every row of the table and returns how many
		// it removed, and that count is added to order. The table is therefore empty before
		// addBillTypeData, which writes without checking for existing rows.
		order += billTypeDao.deleteBuilder().delete();
		// Worked value: a table holding the 245 rows of an earlier addBillTypeData run gives 245 +
		// 378 = 623.
		order += addBillTypeData(billTypeDao);
		return order;
	}
}
