package me.pqpo.cardmanger.event;

/**
 * Posted after a card is added, edited or deleted; card lists reload on it.
 */
public class CardEditedEvent {
}
