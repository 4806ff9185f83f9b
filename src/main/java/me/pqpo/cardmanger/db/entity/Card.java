/*
 * Models one card as plain public fields with value-based equality, and keeps a one-element list
 * holding a prebuilt welcome card. Each new instance gets a random UUID and a creation time, and
 * its modifyTime starts equal to createTime. The static block builds the default card with a fixed
 * uuid and the type key type_other, which CardType's default types also use.
 */
package me.pqpo.cardmanger.db.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Card {

  /**
   * Static initializers run in text order, so this list must be declared above the block that
   * fills it.
   */
  public static final List<Card> defaultCards = new ArrayList<>();

  static {
    Card defaultCard = new Card();
    // The fixed string replaces the random uuid from the field initializer, so every class load
    // gives the default card the same identity.
    defaultCard.uuid = "default_uuid";
    defaultCard.title = "欢迎使用";
    defaultCard.description = "感谢你的使用!\n        " +
        "将卡片添加进你的备忘录中，可以简单的是一张照片、美图, 或者是一张银行卡、身份证、名片等。\n        " +
        "如你所见它像一张真的卡片，可以翻转查看背面。\n        " +
        "还可以为你的卡片留下几行文字，用于备忘或者记录此时此刻！\n        " +
        "你可以点击复制其中的证件号: 1234567890123456789012\n        " +
        "还可以点击拨打其中的电话号码: 13000000000\n        " +
        "本卡片图来自于 https://unsplash.com/ , 别忘记点击卡片可以查看背面哦！ ";
    defaultCard.typeKey = "type_other";
    defaultCard.frontImagePath = "/android_asset/ic_default_bg1.jpg";
    defaultCard.backImagePath = "/android_asset/ic_default_bg2.jpg";
    defaultCard.createTime = System.currentTimeMillis();
    defaultCard.modifyTime = System.currentTimeMillis();
    defaultCards.add(defaultCard);
  }

  public String uuid = UUID.randomUUID().toString();

  public String typeKey;

  public String title;

  public String description;

  public CardType cardType;

  public String frontImagePath;

  public String backImagePath;

  public long createTime = System.currentTimeMillis();

  /**
   * Field initializers run in order, so this copies the createTime assigned just above.
   */
  public long modifyTime = createTime;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Card card = (Card) o;

    // Every field except cardType takes part in equality, and hashCode mixes the same set. uuid is
    // dereferenced without a null check, so it must not be set to null.
    if (createTime != card.createTime) return false;
    if (modifyTime != card.modifyTime) return false;
    if (!uuid.equals(card.uuid)) return false;
    if (title != null ? !title.equals(card.title) : card.title != null) return false;
    if (description != null ? !description.equals(card.description) : card.description != null)
      return false;
    if (typeKey != null ? !typeKey.equals(card.typeKey) : card.typeKey != null) return false;
    if (frontImagePath != null ? !frontImagePath.equals(card.frontImagePath) : card.frontImagePath != null)
      return false;
    return backImagePath != null ? backImagePath.equals(card.backImagePath) : card.backImagePath == null;
  }

  @Override
  public int hashCode() {
    int result = uuid.hashCode();
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (typeKey != null ? typeKey.hashCode() : 0);
    result = 31 * result + (frontImagePath != null ? frontImagePath.hashCode() : 0);
    result = 31 * result + (backImagePath != null ? backImagePath.hashCode() : 0);
    // (int)(t ^ (t >>> 32)) folds the high 32 bits into the low ones; for t = 5 the high half is
    // 0, so the term is 5.
    result = 31 * result + (int) (createTime ^ (createTime >>> 32));
    result = 31 * result + (int) (modifyTime ^ (modifyTime >>> 32));
    return result;
  }
}
