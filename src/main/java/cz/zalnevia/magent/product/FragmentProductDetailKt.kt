/*
 * Sets the product toolbar's title to the record's full name and its subtitle to the Group1
 * hierarchy.
 */
@file:JvmName("FragmentProductDetailKt")

package cz.zalnevia.magent.product

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.sql.MADataSet

fun <DAO, DATA: MADataSet<DAO>> FragmentData<DATA>.onProductToolbarUpdate()
where DAO: DaoLiveData,
      DAO: DaoProductInterface
{
    mTitle = mData.getDao()?.fullName
    // A missing or not yet saved record shows the new-product prompt instead.
    mSubTitle = mData.getDao()?.takeIf { dao -> dao.exists }?.let { dao -> dao.group1Hierarchy.ifnull() } ?: "Zadejte nový produkt"
}
