package com.mitevel.intensify.model.eWay;

import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;

/** The booking confirmation of an eWAY payment, with the encrypted card in pos_data. */
public class EWayPayment extends BookEventConfirmationRequest {
}
