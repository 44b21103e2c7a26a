/*
 * Reads and writes one referral red-packet activity through jOOQ on the inherited franchiseCtx:
 * links from a down user to the up user who brought them, a settings row per activity with a
 * running sign-up total, a ledger of money details, and per-type rank counters. Each method runs
 * one SQL statement and opens no transaction. A caller that checks and then writes, such as
 * isRegDownId before createRecom, must guard against racing requests itself.
 */
package com.jz.jar.franchise.repository;

import com.jz.jooq.franchise.Tables;
import com.jz.jooq.franchise.tables.pojos.ActivityRedpackDetail;
import com.jz.jooq.franchise.tables.pojos.ActivityRedpackRank;
import com.jz.jooq.franchise.tables.pojos.ActivityTemplateRedpack;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

@Lazy
@Repository
public class ActivityRedpackRepository extends FranchiseBaseRepository{
	private static final com.jz.jooq.franchise.tables.ActivityRedpackRecom ARR = Tables.ACTIVITY_REDPACK_RECOM;
	private static final com.jz.jooq.franchise.tables.ActivityTemplateRedpack ATR = Tables.ACTIVITY_TEMPLATE_REDPACK;
	private static final com.jz.jooq.franchise.tables.ActivityRedpackDetail ARD = Tables.ACTIVITY_REDPACK_DETAIL;
	private static final com.jz.jooq.franchise.tables.ActivityRedpackRank ARK = Tables.ACTIVITY_REDPACK_RANK;

	public boolean isRegDownId(String activityId,String downOpenId){
		return franchiseCtx.fetchExists(ARR, ARR.ACTIVITY_ID.eq(activityId).and(ARR.DOWN_OPEN_ID.eq(downOpenId)));
	}

	public void createRecom(String activityId,String downOpenId,String upOpenId){
		franchiseCtx.insertInto(ARR, ARR.ACTIVITY_ID, ARR.DOWN_OPEN_ID, ARR.UP_OPEN_ID)
		.values(activityId, downOpenId, upOpenId)
		.execute();
	}

	public void increTotalSignNum(String activityId,int num){
		// The addition happens in SQL as TOTAL_SIGN_NUM + num, so concurrent calls lose no counts.
		// An activity with no settings row is left untouched, and nothing signals that.
		franchiseCtx.update(ATR)
		.set(ATR.TOTAL_SIGN_NUM, ATR.TOTAL_SIGN_NUM.plus(num))
		.where(ATR.ACTIVITY_ID.eq(activityId))
		.execute();
	}

	public ActivityTemplateRedpack getRedpackSetting(String activityId){
		return franchiseCtx.selectFrom(ATR)
			.where(ATR.ACTIVITY_ID.eq(activityId))
			.fetchAnyInto(ActivityTemplateRedpack.class);
	}

	public int cntDowns(String activityId,String upOpenId){
		return franchiseCtx.fetchCount(ARR, ARR.ACTIVITY_ID.eq(activityId).and(ARR.UP_OPEN_ID.eq(upOpenId)));
	}

	public void createDetail(String activityId,String openId,String type,String downOpenId,BigDecimal money,String remark){
		franchiseCtx.insertInto(ARD, ARD.ACTIVITY_ID, ARD.OPEN_ID, ARD.TYPE, ARD.DOWN_OPEN_ID, ARD.MONEY, ARD.REMARK)
		.values(activityId, openId, type, downOpenId, money, remark)
		.execute();
	}

	public void increRank(String activityId,String type,String openId,int num){
		// Inserts a row that starts at num. When the insert hits a duplicate key, the existing
		// row's NUM grows by num instead: five calls with num 1 leave NUM at 5.
		franchiseCtx.insertInto(ARK, ARK.ACTIVITY_ID, ARK.TYPE, ARK.OPEN_ID, ARK.NUM)
		.values(activityId, type, openId, num)
		.onDuplicateKeyUpdate()
		.set(ARK.NUM, ARK.NUM.plus(num))
		.execute();
	}

	public String getUpOpenId(String activityId,String downOpenId){
		return franchiseCtx.select(ARR.UP_OPEN_ID).from(ARR)
			.where(ARR.ACTIVITY_ID.eq(activityId).and(ARR.DOWN_OPEN_ID.eq(downOpenId)))
			.fetchOne(ARR.UP_OPEN_ID);
	}

	public int cntDetailPage(String activityId,String openId,String type){
		return franchiseCtx.fetchCount(ARD, ARD.ACTIVITY_ID.eq(activityId).and(ARD.OPEN_ID.eq(openId)).and(ARD.TYPE.eq(type)));
	}

	public List<ActivityRedpackDetail> getDetailPage(String activityId,String openId,String type,int start,int size){
		return franchiseCtx.selectFrom(ARD)
			.where(ARD.ACTIVITY_ID.eq(activityId).and(ARD.OPEN_ID.eq(openId)).and(ARD.TYPE.eq(type)))
			.orderBy(ARD.ID.desc())
			.limit(start, size)
			.fetchInto(ActivityRedpackDetail.class);
	}

	public List<ActivityRedpackDetail> getDetailByTypes(String activityId,String openId,Collection<String> types){
		return franchiseCtx.selectFrom(ARD)
			.where(ARD.ACTIVITY_ID.eq(activityId).and(ARD.OPEN_ID.eq(openId)).and(ARD.TYPE.in(types)))
			.orderBy(ARD.ID.desc())
			.fetchInto(ActivityRedpackDetail.class);
	}

	public List<ActivityRedpackRank> getRank(String activityId,String type,int size){
		return franchiseCtx.selectFrom(ARK)
			.where(ARK.ACTIVITY_ID.eq(activityId).and(ARK.TYPE.eq(type)))
			.orderBy(ARK.NUM.desc())
			.limit(size)
			.fetchInto(ActivityRedpackRank.class);
	}
}
