/*
 * Holds a card category as a key, a display name and two timestamps, and builds the default
 * categories when the class loads. The list order comes from the addDefaultType calls, not from
 * construction order: notes, certificate, bank_card, type_other.
 */
package me.pqpo.cardmanger.db.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardType implements Serializable{

  public static List<CardType> defaultTypes = new ArrayList<>();

  static {
    CardType certificateType = new CardType();
    certificateType.typeKey = "certificate";
    certificateType.name = "证件";

    CardType bankCardType = new CardType();
    bankCardType.typeKey = "bank_card";
    bankCardType.name = "银行卡";

    CardType notesType = new CardType();
    notesType.typeKey = "notes";
    notesType.name = "笔记";

    CardType otherType = new CardType();
    otherType.typeKey = "type_other";
    otherType.name = "其他";

    addDefaultType(notesType);
    addDefaultType(certificateType);
    addDefaultType(bankCardType);
    addDefaultType(otherType);
  }

  public String typeKey;

  public String name;

  /**
   * The default types take their times when the class is first loaded.
   */
  public long createTime = System.currentTimeMillis();

  public long modifyTime = createTime;

  private static void addDefaultType(CardType type) {
    defaultTypes.add(type);
  }
}
