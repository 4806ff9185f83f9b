package me.pqpo.cardmanger.event;

/**
 * Posted after a card type is added or deleted; type lists reload on it.
 */
public class CardTypeEvent {
}
