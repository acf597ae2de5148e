package com.veldelia.tablo.ui;

import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Provides functionality to display date, time, and date-time values in a
 * {@link TableColumn}.
 *
 * <pre>
 * Usage:
 *  
 *  {@code
 *
 *   public class MyObject
 *   {
 *      private Instant moment;
 *
 *      public MyObject(Instant moment)
 *      {
 *          this.moment = moment;
 *      }
 *
 *      public Instant getMoment()
 *      {
 *          return moment;
 *      }
 *   }
 *
 *   TableColumn<MyObject, String> myColumn = new TableColumn("Date Moment");
 *
 *   myColumn.setCellValueFactory(new TemporalCellValueFactory<>(
 *          e -> e.getMoment(), 
 *          DateTimeFormatter.RFC_1123_DATE_TIME));
 *    }
 *
 */
public class TemporalCellValueFactory<S>
        implements Callback<TableColumn.CellDataFeatures<S, String>, ObservableValue<String>>
{
    /**
     * Picks the temporal value shown for each row.
     */
    private final Function<S, Temporal> dateValueProvider;
    private final DateTimeFormatter formatter;

    public TemporalCellValueFactory(Function<S, Temporal> dateValueProvider, DateTimeFormatter formatter)
    {
        this.dateValueProvider = dateValueProvider;
        this.formatter = formatter;
    }

    @Override
    public ObservableValue<String> call(TableColumn.CellDataFeatures<S, String> param)
    {
        // format throws if the temporal lacks a field the formatter prints, e.g. a date-only value
        // with a time pattern.
        Temporal temporal = dateValueProvider.apply(param.getValue());
        String date = formatter.format(temporal);
        // The text is computed once per call, so later changes to the row object are not reflected
        // until the cell asks again.
        return new ReadOnlyObjectWrapper(date);
    }
}
