/*
 * Declares card_info operations: batch insert, delete, lookup by uuid (reactive and blocking),
 * listing by type, and name search.
 */
package me.pqpo.cardmanger.db.dao;

import io.reactivex.Maybe;

import java.util.List;

import me.pqpo.cardmanger.db.entity.Card;

public interface CardInfoDao {

    void insert(Card... cardInfos);

    void delete(Card card);

    Maybe<Card> findByUuid(String uuid);

    Card findByUuidSync(String uuid);

    List<Card> findAllByType(String typeKey);

    Maybe<List<Card>> searchByTypeAndName(String typeKey, String name);

}
