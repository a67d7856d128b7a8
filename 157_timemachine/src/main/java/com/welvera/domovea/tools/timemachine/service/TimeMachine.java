/*
 * Clock-control service that reads the current date, moves to a date given as text or DateTime, or
 * returns to the present, each in framework and system variants that return a DateTime.
 */
package com.welvera.domovea.tools.timemachine.service;

import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;

import org.joda.time.DateTime;

/**
 * Service for managing time on system
 *
 */
public interface TimeMachine {

    DateTime getCurrentDate();

    DateTime setDate(String goTo) throws DateTimeException;

    DateTime setSystemDate(String goTo) throws IllegalStateException;

    DateTime setDate(DateTime goTo) throws DateTimeException;

    DateTime setSystemDate(DateTime goTo) throws IllegalStateException;

    DateTime setDateToPresent() throws DateTimeException;

    DateTime setSystemDateToPresent() throws IllegalStateException;
}
