/*
 * Stand-in for the chart library's formatter.IFillFormatter, which no registry here serves. This
 * stand-in draws no fill, so the type has no members.
 */
package com.github.mikephil.charting.formatter;

public interface IFillFormatter {
}
