package com.jz.jar.franchise.repository;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;

// Base of the franchise repositories; the caller's Spring context hands in the franchiseCtx bean.
public abstract class FranchiseBaseRepository {
	@Autowired
	protected DSLContext franchiseCtx;
}
