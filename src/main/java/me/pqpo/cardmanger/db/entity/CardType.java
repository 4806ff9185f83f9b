package me.pqpo.cardmanger.db.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * There is no equals or hashCode, so instances compare by identity, unlike Card.
 */
public class CardType implements Serializable{

  public static List<CardType> defaultTypes = new ArrayList<>();

  static {
    CardType niType = new CardType();
    niType.typeKey = "certificate";
    niType.name = "证件";

    CardType cardType = new CardType();
    cardType.typeKey = "bank_card";
    cardType.name = "银行卡";

    CardType testType = new CardType();
    testType.typeKey = "notes";
    testType.name = "笔记";

    CardType others = new CardType();
    others.typeKey = "type_other";
    others.name = "其他";

    // List order follows these calls, not the declarations: notes, certificate, bank_card,
    // type_other.
    addDefaultType(testType);
    addDefaultType(niType);
    addDefaultType(cardType);
    addDefaultType(others);
  }

  public String typeKey;

  public String name;

  public long createTime = System.currentTimeMillis();

  public long modifyTime = createTime;

  private static void addDefaultType(CardType type) {
    defaultTypes.add(type);
  }
}
