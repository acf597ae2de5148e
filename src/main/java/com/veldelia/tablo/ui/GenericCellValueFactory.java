/*
 * Adapts a plain function to a JavaFX cell value factory. Each call applies the function to the
 * row item and wraps the result in a read-only property, so the cell does not track later changes.
 */
package com.veldelia.tablo.ui;

import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GenericCellValueFactory<S,V> implements
		Callback<TableColumn.CellDataFeatures<S, V>, ObservableValue<V>> {

	private final Function<S, V> valueProvider;

	public GenericCellValueFactory(Function<S, V> valueProvider) {
		this.valueProvider = valueProvider;
	}

	@Override
	public ObservableValue<V> call(TableColumn.CellDataFeatures<S, V> param) {
		V value = valueProvider.apply(param.getValue());
		return new ReadOnlyObjectWrapper<V>(value);
	}

}
