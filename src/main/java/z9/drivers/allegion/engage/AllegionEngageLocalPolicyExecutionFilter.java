/*
 * Decides whether a policy may run on an Allegion Engage lock or controller itself, and whether it
 * would run only there. Both public checks go through the package-private couldExecuteLocally
 * overload. That overload collects the common ancestor device of every device the policy
 * references and tests it and any target device against the two shared static restrictions and the
 * policy's template type. wouldExecuteExclusivelyLocally runs that overload with no target device,
 * then also inspects the first assertion of SCHEDULED_DOOR_MODE policies. Neither method looks at
 * activation.
 */
package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.IntUniqueComparator;
import z9.db.SessionHolder;
import z9.drivers.access.RestrictionEvaluator;
import z9.drivers.policy.LocalPolicyExecutionFilter;
import z9.drivers.policy.PolicyTriggeringSource;
import z9.meta.ObjectModel;
import z9.obfuscation.NoObfuscate;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevOrEvtDevRef;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.DevTypeRestriction;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;
import z9.om.policy.expression.DevExpressionType;

@NoObfuscate
public class AllegionEngageLocalPolicyExecutionFilter implements LocalPolicyExecutionFilter
{
    private static final Logger logger = LogManager.getLogger(AllegionEngageLocalPolicyExecutionFilter.class);
    
    
    /**
     * Only IO controllers and doors pass the type check. A device must also pass
     * DEV_MOD_RESTRICTION, so a door on another platform is still rejected.
     */
    static final DevTypeRestriction DEV_TYPE_RESTRICTION = new DevTypeRestriction(
        new DevType[] { DevType.IO_CONTROLLER, DevType.DOOR });
    /**
     * Built once at class load from the DevMod enum, so Allegion Engage models added to the enum
     * are picked up without edits here.
     */
    static final DevModRestriction DEV_MOD_RESTRICTION = buildDevModRestriction();
    /**
     * Keeps every DevMod whose platform is ALLEGION_ENGAGE and wraps that set in a single model
     * restriction.
     */
    static DevModRestriction buildDevModRestriction()
    {
        Set<DevMod> devMods = new HashSet<DevMod>();
        for (DevMod devMod: DevMod.values())
            if (devMod.getPlatform() == DevPlatform.ALLEGION_ENGAGE)
                devMods.add(devMod);
        return new DevModRestriction(devMods);
    }    
    
    
    /**
     * Check the referenced devices, the local target device and the policy template type.
     * Not responsible for activation check!
     * 
     * @param daemonGlobals
     * @param policy
     * @param localDev Target of policy
     * @return true if policy could be executed locally
     */
    public boolean couldExecuteLocally(@NonNull Z9DaemonGlobals daemonGlobals, @NonNull Policy policy, @CheckForNull DevOrEvtDevRef localDev)
    {
        // The set is ordered by IntUniqueComparator, so two references resolving to the same
        // ancestor count once. This public entry point discards the set after the call.
        Set<Dev> referencedDevAncestors = new TreeSet<Dev>(new IntUniqueComparator());
        return couldExecuteLocally(daemonGlobals, policy, localDev, referencedDevAncestors);
    }
    /**
     * @param daemonGlobals
     * @param policy
     * @param localDev   Target of policy
     * @param referencedDevAncestors Ancestors of all referenced devices
     * @return true if policy could be executed locally
     */
    boolean couldExecuteLocally(@NonNull Z9DaemonGlobals daemonGlobals, @NonNull Policy policy, @CheckForNull DevOrEvtDevRef localDev, @NonNull Set<Dev> referencedDevAncestors)
    {
        if (logger.isTraceEnabled())
            logger.trace(String.format("couldExecuteLocally(policy unid=%s name=%s)", policy.getUnid(), policy.getName()));
        
        
        // Receives each referenced device whose ancestors could not be resolved. Any entry at all
        // makes the policy ineligible.
        Set<Dev> referencedDevsMissingAncestors = new TreeSet<Dev>(new IntUniqueComparator());
        // Fills the caller's referencedDevAncestors as an out-parameter. Entries already in that
        // set also count toward the size check below.
        DbFacade.getReferencedDevAncestorsForDrivers(policy, referencedDevAncestors, referencedDevsMissingAncestors);
        if (!referencedDevsMissingAncestors.isEmpty())
        {
            // The ancestors of at least one of the referenced devices could not be found.
            if (logger.isTraceEnabled())
                logger.trace(String.format("couldExecuteLocally: !referencedDevsMissingAncestors.isEmpty()"));
            return false;
        }
        
        // The ancestors of all referenced devices are in referencedDevAncestors

        // Each device ancestor must be the same, so there will be 0 or 1
        if (referencedDevAncestors.size() > 1)
        {
            if (logger.isTraceEnabled())
                logger.trace(String.format("couldExecuteLocally: referencedDevAncestors.size() > 1"));
            // For example, two referenced doors under different controllers give two ancestors, so
            // no single device could execute the policy.
            return false;
        }

        // Check all referencedDevAncestors
        if (!referencedDevAncestors.isEmpty())
        {
            // At most one ancestor remains here, so this loop tests a single device or none.
            for (Dev d : referencedDevAncestors)
            {            
                if (logger.isTraceEnabled())
                    logger.trace(String.format("couldExecuteLocally: check referencedDevAncestor (unid=%s name=%s)", d.getUnid(), d.getName()));
                // The ancestor must be an IO controller or door and also an Allegion Engage model.
                // Failing either check rejects the policy.
                if ( (!RestrictionEvaluator.passDevTypeRestriction(DEV_TYPE_RESTRICTION, d.getDevType())) || 
                        (!RestrictionEvaluator.passDevModRestriction(DEV_MOD_RESTRICTION, d.getDevMod())) )
                {
                    if (logger.isTraceEnabled())
                        logger.trace(String.format("couldExecuteLocally: referencedDevAncestor failed type or model restriction"));
                    return false;
                }
            }
        }
        
        
        // Check the local target device, if there is one
        if (localDev != null)
        {
            if (logger.isTraceEnabled())
                logger.trace(String.format("couldExecuteLocally: check localDev (unid=%s name=%s)", localDev.getUnid(), localDev.getName()));
            // The policy's own execute-on restriction is checked before the platform-wide type and
            // model restrictions.
            if (!RestrictionEvaluator.passGeneralDevRestriction(policy.getExecuteOnDevRestriction(), localDev))
            {
                if (logger.isTraceEnabled())
                    logger.trace(String.format("couldExecuteLocally: localDev failed GeneralDevRestriction"));
                return false;
            }
            
            if ( (!RestrictionEvaluator.passDevTypeRestriction(DEV_TYPE_RESTRICTION, localDev.getDevType())) || 
           (!RestrictionEvaluator.passDevModRestriction(DEV_MOD_RESTRICTION, localDev.getDevMod())) )
            {
                if (logger.isTraceEnabled())
                    logger.trace(String.format("couldExecuteLocally: localDev failed type or model restriction"));
                return false;
            }
            
            // The local device must be the common referenced ancestor, if there is one
            if ( (!referencedDevAncestors.isEmpty()) && (!DbFacade.containsByUnid(referencedDevAncestors, localDev)))
            {
                // Devices are matched by unid. For example, if the references resolve to
                // controller A and localDev is door B, the policy is rejected. With no referenced
                // devices, any localDev that passed the earlier checks is accepted.
                if (logger.isTraceEnabled())
                    logger.trace(String.format("couldExecuteLocally: localDev failed referenced ancestor check"));
                return false;
            }
         }
        
        // Only these template types can be executed locally
        if ((policy.getTemplateType() != null) && 
                ((policy.getTemplateType() == PolicyTemplateType.SCHEDULED_DOOR_MODE) ||
                 (policy.getTemplateType() == PolicyTemplateType.SOFTWARE_UPDATE_ASAP)))
        {
            // Reached only after all device checks pass. Only these two template types qualify,
            // and a null template type never does.
            if (logger.isTraceEnabled())
                logger.trace("couldExecuteLocally()==true");
            return true;
        }
        
        // Every other template type, as well as null, ends here.
        if (logger.isTraceEnabled())
            logger.trace("couldExecuteLocally: No TemplateType");
        return false;
    }
    
    
    
     
    /**
     * Check couldExecuteLocally() and, for SCHEDULED_DOOR_MODE policies, the assertion's device expression.
     * Not responsible for PolicyActivation!
     * 
     * (Only a DevAspectStatePolicyAssertion of type DevExpressionType.SPECIFIC targeting a single
     *  Allegion Engage door returns true; everything else returns false)
     *     
     * @param daemonGlobals
     * @param policy Has assertions loaded
     * @param triggeringSource Triggering PolicySource, if any 
     * @param sessionHolder
     * @return true if policy would be exclusively executed locally
     */
    public boolean wouldExecuteExclusivelyLocally(@NonNull Z9DaemonGlobals daemonGlobals, @NonNull Policy policy, @CheckForNull PolicyTriggeringSource triggeringSource,
            @NonNull SessionHolder sessionHolder)
    {
        if (logger.isTraceEnabled())
            logger.trace(String.format("wouldExecuteExclusivelyLocally(policy unid=%s name=%s)", policy.getUnid(), policy.getName()));
        
        
        // A null localDev skips all target-device checks, so only the referenced devices and the
        // template type decide the first step.
        Set<Dev> referencedDevAncestors = new TreeSet<Dev>(new IntUniqueComparator());
        if (!couldExecuteLocally(daemonGlobals, policy, null, referencedDevAncestors))
        {
            return false;
        }
        
        
        if (policy.getTemplateType() != null)
        {
            if (policy.getTemplateType() == PolicyTemplateType.SCHEDULED_DOOR_MODE)
            {
                // We only check SCHEDULED_DOOR_MODE assertions right now
                if (logger.isTraceEnabled())
                    logger.trace("wouldExecuteExclusivelyLocally: SCHEDULED_DOOR_MODE policy");
                
                // Reads only the first assertion. The policy must have at least one, and that
                // assertion is treated as a DevAspectStatePolicyAssertion.
                DevAspectStatePolicyAssertion assertion = ObjectModel.proxySafeCast(
                    policy.getAssertions().get(0), DevAspectStatePolicyAssertion.class);
                
                if (assertion.getDevExpression().getType() == DevExpressionType.SPECIFIC)
                {
                    // A null result is taken to mean the restriction does not name exactly one
                    // device, and the policy then falls through to false.
                    Dev dev = RestrictionEvaluator.getSingleSpecificDev(assertion.getDevExpression().getGeneralDevRestriction());
                    if (dev != null)
                    {
                        if (logger.isTraceEnabled())
                            logger.trace(String.format("wouldExecuteExclusivelyLocally: check single dev (unid=%s name=%s)", dev.getUnid(), dev.getName()));
                        // Checks the platform directly rather than through DEV_MOD_RESTRICTION.
                        // Only a DOOR qualifies here; an IO controller passes couldExecuteLocally
                        // but is not exclusive.
                        if ((dev.getDevType() == DevType.DOOR) && (dev.getDevPlatform() == DevPlatform.ALLEGION_ENGAGE))
                        {
                            if (logger.isTraceEnabled())
                                logger.trace("wouldExecuteExclusivelyLocally()==true");
                            return true;
                        }
                        else
                        {
                            if (logger.isTraceEnabled())
                                logger.trace(String.format("wouldExecuteExclusivelyLocally: dev is !DevType.DOOR or !DevPlatform.ALLEGION_ENGAGE"));
                        }
                    }
                    else
                    {
                            if (logger.isTraceEnabled())
                                logger.trace("wouldExecuteExclusivelyLocally: RestrictionEvaluator.getSingleSpecificDev()==null");
                    }
                }
                else
                {
                        if (logger.isTraceEnabled())
                            logger.trace("wouldExecuteExclusivelyLocally: Not DevExpressionType.SPECIFIC");
                }
            }
            else
            {
                // SOFTWARE_UPDATE_ASAP policies pass couldExecuteLocally yet land here, so they
                // are never reported as exclusively local.
                if (logger.isTraceEnabled())
                    logger.trace("wouldExecuteExclusivelyLocally: Not a local execution PolicyTemplateType");
            }
        }
        
        if (logger.isTraceEnabled())
            logger.trace("wouldExecuteExclusivelyLocally: No TemplateType");
        // Every path that does not return true above ends here, including assertions that are not
        // SPECIFIC and single devices that are not Allegion Engage doors.
        return false;
    }

}
