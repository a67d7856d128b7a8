/*
 * Answers statistics queries for one measurement target by looking up OSGi services through the
 * bundle context captured at activation. Each public getter names a result implementation class
 * and hands it to getDataResult. getDataResult reads the target's measure data type from a
 * matching MeasureService and builds the result by reflection. It then fills the result with item
 * lists from either raw MeasureService data (ITEM period) or Aggregator services whose kind
 * matches the result. Every lookup goes through the shared bundleContext field, which is set in
 * activate.
 */
package com.welvera.domovea.statistics.services.impl;

import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.BooleanDataResult;
import com.welvera.domovea.statistics.result.DataResult;
import com.welvera.domovea.statistics.result.IndexesDataResult;
import com.welvera.domovea.statistics.result.MinMaxDataResult;
import com.welvera.domovea.statistics.result.NumberDataResult;
import com.welvera.domovea.statistics.result.impl.BooleanDataResultImpl;
import com.welvera.domovea.statistics.result.impl.IndexesDataResultImpl;
import com.welvera.domovea.statistics.result.impl.MinMaxDataResultImpl;
import com.welvera.domovea.statistics.result.impl.NumberDataResultImpl;
import com.welvera.domovea.statistics.services.StatisticsService;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.hg.osgi.fwk.database.aggregate.Aggregator;
import com.hg.osgi.fwk.database.aggregate.PeriodAggregate;
import com.hg.osgi.fwk.database.aggregate.exception.AggregateException;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.measure.services.MeasureService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = StatisticsService.class, immediate = true)
public class StatisticsServiceImpl implements StatisticsService {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Set once in activate and used by every registry lookup; the getters depend on it being set.
     */
    private BundleContext bundleContext;

    @Activate
    protected void activate(ComponentContext cc) {
        logger.info("[StatisticsService] activating.");
        this.bundleContext = cc.getBundleContext();
        logger.info("[StatisticsService] activated.");
    }

    @Override
    public MinMaxDataResult getMinMaxData(PeriodAggregateType period, DateTime startDate, DateTime endDate, String target, Boolean expand) {
        // Each getter passes a concrete class that createInstance builds by reflection, so it must
        // declare a (String, PeriodAggregateType, DateTime, DateTime, Boolean) constructor.
        return this.getDataResult(MinMaxDataResultImpl.class, period, startDate, endDate, target, expand);
    }

    @Override
    public NumberDataResult getValueData(PeriodAggregateType period, DateTime startDate, DateTime endDate, String target, Boolean expand) {
        return this.getDataResult(NumberDataResultImpl.class, period, startDate, endDate, target, expand);
    }

    @Override
    public BooleanDataResult getBooleanData(PeriodAggregateType period, DateTime startDate, DateTime endDate, String target, Boolean expand) {
        return this.getDataResult(BooleanDataResultImpl.class, period, startDate, endDate, target, expand);
    }

    @Override
    public IndexesDataResult getIndexesData(PeriodAggregateType period, DateTime startDate, DateTime endDate, String target, Boolean expand) {
        return this.getDataResult(IndexesDataResultImpl.class, period, startDate, endDate, target, expand);
    }

    /**
     * Builds the query map passed to getMeasureItems; a null date adds no key, so two null dates
     * give an empty map and a start date alone gives the single entry AfterBeginDate.
     */
    private Map<String, Object> buildFilter(DateTime startDate, DateTime endDate) {
        final Map<String, Object> filter = new HashMap<>();
        if (startDate != null) {
            filter.put("AfterBeginDate", startDate);
        }
        if (endDate != null) {
            filter.put("BeforeBeginDate", endDate);
        }
        return filter;
    }

    /**
     * Queries the MeasureService whose target property equals target; a rejected filter is logged
     * and yields null, which getDataResult treats as an unknown type and stops.
     */
    private String getMeasureDataType(String target) {

        String result = null;
        try {
            result = FIUtils.runServiceByFilter(
                    LdapFilterUtils.stringEqual("target", target),
                    MeasureService.class,
                    this.bundleContext,
                    service -> service.getMeasureDataType());
        } catch (InvalidSyntaxException e) {
            logger.error(String.format("[StatisticsService] getMeasureDataType error with target : %s", target), e);
        }
        return result;
    }

    private String buildServiceFilterByTarget(String target) {
        // The target is placed as given, for example "heating" gives "(target=heating)".
        return String.format("(target=%s)", target);
    }

    private String buildServiceFilterByTargetAndKind(String target, String kind) {

        String filter = this.buildServiceFilterByTarget(target);
        // Wraps the target clause in an AND with a kind clause, for example target "t1" and kind
        // "k" give "(&(target=t1)(kind=k))".
        filter = String.format("(&%s(kind=%s))", filter, kind);

        return filter;
    }

    /**
     * Returns null when no data type is found or the result cannot be constructed; if filling
     * fails after construction, the already created and possibly partly filled instance is
     * returned.
     */
    private <T extends DataResult<?>> T getDataResult(Class<T> clazz, PeriodAggregateType period, DateTime startDate, DateTime endDate, String target, Boolean expand) {

        final String measureDataType = this.getMeasureDataType(target);
        if (measureDataType == null) {
            logger.error(String.format("[StatisticsService] MeasureDataType can not be found for the target %s", target));
            return null;
        }

        T dataResult = null;
        try {
            dataResult = this.createInstance(clazz, measureDataType, period, startDate, endDate, expand);
            // Only ITEM reads raw measure items; every other period is served from aggregators,
            // and constant-first equals keeps a null period off the comparison.
            if (PeriodAggregateType.ITEM.equals(period)) {
                dataResult = this.getDataByItems(target, startDate, endDate, dataResult);
            } else {
                dataResult = this.getDataByAggregate(target, startDate, endDate, dataResult);
            }

        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(String.format("[StatisticsService] Can't create a %s !", clazz.getSimpleName()), e);

        } catch (InvalidSyntaxException | MeasureException e) {
            logger.error("[StatisticsService] getValueData error !", e);

        }
        return dataResult;
    }

    private <T extends DataResult<?>> T getDataByItems(String target, DateTime startDate, DateTime endDate, T dataResult) throws InvalidSyntaxException, MeasureException {

        // Every MeasureService registered for the target pushes its items into the same
        // dataResult; the returned count is used only for the debug log.
        final int resultMeasure = FIUtils.forEachServiceByFilter(
                LdapFilterUtils.stringEqual("target", target),
                MeasureService.class,
                this.bundleContext,
                service -> this.getDataMeasureService(service, startDate, endDate, dataResult));
        logger.debug(String.format("[StatisticsService] %d MeasureService found for the target %s", resultMeasure, target));

        return dataResult;
    }

    private <T extends DataResult<?>> T getDataByAggregate(String target, DateTime startDate, DateTime endDate, T dataResult) throws InvalidSyntaxException {

        final int resultMeasure = FIUtils.forEachServiceByFilter(
                this.buildServiceFilterByTargetAndKind(target, dataResult.getKind().getKindAggregateType()),
                Aggregator.class,
                this.bundleContext,
                service -> this.getDataAggregateService(service, startDate, endDate, dataResult));
        logger.debug(String.format("[StatisticsService] %d AggregatorService found for the target %s", resultMeasure, target));

        return dataResult;
    }

    /**
     * Errors are confined to this service: a failed read is logged and an empty list is still
     * pushed, so the other services keep contributing.
     */
    private <T extends DataResult<?>> void getDataMeasureService(MeasureService measureService, DateTime startDate, DateTime endDate, T dataResult) {
        List<MeasureItem> measureItems = new ArrayList<>();

        try {
            measureItems = measureService.getMeasureItems(this.buildFilter(startDate, endDate));
        } catch (MeasureException e) {
            logger.error(String.format("[StatisticsService] for the target %s", measureService.getTarget()), e);
        }
        dataResult.pushData(measureItems);
    }

    private <T extends DataResult<?>> void getDataAggregateService(Aggregator aggregator, DateTime startDate, DateTime endDate, T dataResult) {
        // One aggregator may hold several period aggregates; each is checked against the requested
        // period.
        List<PeriodAggregate> periodAggregates = aggregator.getPeriodAggregates();
        Iterator<PeriodAggregate> periodAggrIterator = periodAggregates.iterator();
        while (periodAggrIterator.hasNext()) {
            final PeriodAggregate periodAggregate = periodAggrIterator.next();
            // Compares the aggregate's kind string with the text of the result's period; every
            // aggregate that matches pushes its own list, so two matches call pushData twice.
            if (periodAggregate.getKind().equals(dataResult.getPeriod().toString())) {

                List<MeasureItem> measureItems = new ArrayList<>();
                try {
                    // If this throws, measureItems stays empty and an empty list is passed to pushData.
                    measureItems = periodAggregate.getMeasureItems(this.buildFilter(startDate, endDate));
                } catch (AggregateException e) {
                    // The failure is logged with the aggregator's target, and the loop goes on to
                    // the remaining period aggregates.
                    logger.error(String.format("[StatisticsService] getDataAggregateService error for aggregator : %s", aggregator.getTarget()), e);
                }
                dataResult.pushData(measureItems);
            }
        }
    }

    private <T> T createInstance(Class<T> clazz, String measureType, PeriodAggregateType period, DateTime beginDate, DateTime endDate, boolean expandData)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // getDeclaredConstructor needs an exact parameter type match, and the last parameter is
        // the boxed Boolean, so the primitive expandData is boxed again when passed below.
        Constructor<T> constructor = clazz.getDeclaredConstructor(String.class, PeriodAggregateType.class, DateTime.class, DateTime.class, Boolean.class);
        // Any exception thrown by the constructor arrives wrapped in InvocationTargetException and
        // is handled by getDataResult.
        return constructor.newInstance(measureType, period, beginDate, endDate, expandData);
    }
}
