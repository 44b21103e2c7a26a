/*
 * Stores and reads payout rows for activities through the inherited franchiseCtx jOOQ context,
 * keyed by order id for lookup and completion, and by activity, user and type for counting and
 * totals.
 */
package com.jz.jar.franchise.repository;

import com.jz.jooq.franchise.Tables;
import com.jz.jooq.franchise.tables.ActivityCompanyPay;
import com.jz.jooq.franchise.tables.records.ActivityCompanyPayRecord;

import org.jooq.impl.DSL;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

@Lazy
@Repository
public class ActivityCompanyPayRepository extends FranchiseBaseRepository{
	private static final ActivityCompanyPay ACP = Tables.ACTIVITY_COMPANY_PAY;
	
	/**
	 * A single record is passed to batchInsert, which issues one insert; the caller must fill in
	 * every column beforehand.
	 */
	public void createCompanyPay(ActivityCompanyPayRecord record){
		franchiseCtx.batchInsert(record).execute();
	}
	
	
	/**
	 * fetchAny returns the first matching row if several share an order id, or null when none
	 * match.
	 */
	public com.jz.jooq.franchise.tables.pojos.ActivityCompanyPay getCompanyPayByOrderId(String orderId){
		return franchiseCtx.selectFrom(ACP)
			.where(ACP.ORDER_ID.eq(orderId))
			.fetchAnyInto(com.jz.jooq.franchise.tables.pojos.ActivityCompanyPay.class);
	}
	
	
	/**
	 * 统计某个用户 在某次活动 指定的操作次数
	 * @param activityId
	 * @param openId
	 * @param type
	 * @return
	 */
	public int cntByActOpenType(String activityId,String openId,String type){
		// Counts rows of every status, so pending or failed payouts also count toward any cap
		// built on this number.
		return franchiseCtx.fetchCount(ACP
				, ACP.ACTIVITY_ID.eq(activityId)
				.and(ACP.OPEN_ID.eq(openId))
				.and(ACP.TYPE.eq(type)));
	}
	
	/**
	 * Updates every row with that order id; an unknown id changes nothing and raises no error.
	 */
	public void finishCompanyPay(String orderId,int status,String paymentNo){
		franchiseCtx.update(ACP)
		.set(ACP.STATUS,status)
		.set(ACP.PAYMENT_NO,paymentNo)
		.where(ACP.ORDER_ID.eq(orderId))
		.execute();
	}
	
	/**
	 * Only rows with status 1 are summed; SQL SUM over no rows gives NULL, which becomes 0 below.
	 */
	public double getUserTotalMoney(String activityId,String openId){
		 Double rs = franchiseCtx.select(DSL.sum(ACP.MONEY))
		.from(ACP)
		.where(ACP.ACTIVITY_ID.eq(activityId)
				.and(ACP.OPEN_ID.eq(openId))
				.and(ACP.STATUS.eq(1)))
		.fetchAnyInto(Double.class);
		 return rs!=null?rs:0;
	}
	
}
