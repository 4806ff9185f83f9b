package me.pqpo.cardmanger.db.dao;

import a.a.f_2;

import java.util.List;

import me.pqpo.cardmanger.db.entity.Card;

/**
 * The plain and List lookups run on the caller's thread; no match gives null or an empty list.
 */
public interface CardInfoDao {

    void insert(Card... cardInfos);

    void delete(Card card);

    f_2<Card> findByUuid(String uuid);

    Card findByUuidSync(String uuid);

    List<Card> findAllByType(String typeKey);

    f_2<List<Card>> searchByTypeAndName(String typeKey, String name);

}
