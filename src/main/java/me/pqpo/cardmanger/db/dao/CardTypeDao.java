/*
 * Declares card_type operations: batch insert, delete returning an int, list all, count by key,
 * and async or blocking lookup by key.
 */
package me.pqpo.cardmanger.db.dao;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

import me.pqpo.cardmanger.db.entity.CardType;

public interface CardTypeDao {

    void insert(CardType... cardTypes);

    int delete(CardType cardType);

    Maybe<List<CardType>> findAll();

    Single<Integer> countByKey(String typeKey);

    Maybe<CardType> findByKeyAsync(String typeKey);

    CardType findByKey(String typeKey);

}
