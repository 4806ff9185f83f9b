package me.pqpo.cardmanger.db.dao;

import a.a.f_2;
import a.a.o;

import java.util.List;

import me.pqpo.cardmanger.db.entity.CardType;

/**
 * Access to card_type rows, keyed by type_key; cards refer to these keys through card_info.type.
 */
public interface CardTypeDao {

    void insert(CardType... cardTypes);

    int delete(CardType cardType);

    f_2<List<CardType>> findAll();

    o<Integer> countByKey(String typeKey);

    f_2<CardType> findByKeyAsync(String typeKey);

    CardType findByKey(String typeKey);

}
