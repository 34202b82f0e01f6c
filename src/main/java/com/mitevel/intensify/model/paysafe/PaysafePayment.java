package com.mitevel.intensify.model.paysafe;

import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;

/** The booking confirmation of a Paysafe payment, with the encrypted card in pos_data. */
public class PaysafePayment extends BookEventConfirmationRequest {
}
