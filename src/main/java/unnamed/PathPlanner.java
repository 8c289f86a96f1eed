/*
 * Tracks a moving position along path edges: each update takes a PlanInput, keeps a ranked set of
 * candidate positions and writes the chosen edge offset to the caller's output, plus a stuck flag.
 * Carried-over candidates are walked forward by the distance moved (expandBest, expandNode),
 * merged and narrowed to one by rebuildCandidates. When none exist, or the result drifts from the
 * target, the set is rebuilt from cache neighbours (expandSearch) or from the previous output's
 * edges (trySideSteps). Candidates, paths, headings, retry and stuck persist between calls, and
 * scratch fields are shared by many methods, so calls must not interleave.
 */
package unnamed;

public final class PathPlanner {

    /**
     * searchLimit is fixed at 150 and bounds the cost of candidates that expandNode keeps; retry
     * starts false.
     */
    public PathPlanner(final CacheRegistry registry, final RouteCursor costMap,
            final boolean fastMode, final boolean ignoreBlocks) {
        this.tileCache = registry;
        this.costMap = costMap;
        this.searchLimit = 150;
        this.fastMode = fastMode;
        this.ignoreBlocks = ignoreBlocks;
        this.retry = false;
        this.tick = 0;
        // tick starts at -1, so the first update call raises it to 0.
        --this.tick;
    }

    /**
     * Runs one planning step. It may reuse the previous output; otherwise it updates the stored
     * request, tracks or reseeds candidates, writes the result to out, sets stuck when one is
     * given, and records out as lastPath.
     */
    public final void update(final PlanInput request, final StuckFlag stuck,
            final EdgeOffset out) {
        // tick counts every call, including ones answered from the cached result below.
        ++this.tick;
        // Repeats the previous output and stuck state without any search when there was an output,
        // the new target is valid and close to the stored one, and nothing moved. The comparison
        // uses this.request before updateInput replaces it.
        if (this.lastPath.isSet() && request.target.isValid()
                && this.request.target.isCloseTo(request.target)
                && request.distanceMoved == 0) {
            if (stuck != null)
                stuck.value = this.stuck;
            out.copyFrom(this.lastPath);
            return;
        }
        // stuck is recomputed from scratch at the end of this call.
        this.stuck = false;
        this.updateInput(request);
        out.clear();
        // Active requests that moved under toFixed(120) are tracked incrementally; the others only
        // reseed when the current path is far from the target.
        if (this.request.active
                && this.request.distanceMoved < FixedMath.toFixed(120)) {
            final int nCands = this.candidates.size;
            // Candidates are carried forward when some exist or the target is invalid. With a
            // valid target and an empty set, a fresh neighbour search runs instead (the else
            // branch below).
            if (nCands != 0 || !this.request.target.isValid()) {
                this.expandBest();
                this.rebuildCandidates(true);
                out.copyFrom(this.bestPath);
                if (this.currentPath.isSet()) {
                    this.refreshCurrent();
                }
                // Drift is measured on the new output when one was chosen, else on the current
                // path.
                final EdgeOffset progress = out.isSet() ? out : this.currentPath;
                if (this.request.target.isValid() && progress.isSet()) {
                    // The tolerance comes from estimateCost, is doubled while retrying and is
                    // halved unless fastMode. An estimate of 80 gives 40 normally, 80 when
                    // retrying and 160 when retrying in fastMode.
                    int remaining = PathPlanner.estimateCost(progress,
                            this.request);
                    if (this.retry) {
                        remaining *= 2;
                    }
                    if (!this.fastMode) {
                        remaining /= 2;
                    }
                    progress.advance(this.scorer, this.scratchState);
                    final int dist;
                    // Drift beyond the tolerance drops all candidates and searches anew. The first
                    // attempt (retry false) doubles the search radius, and a successful search
                    // sets retry so the next check uses a doubled tolerance.
                    if (
                            (dist = this.scorer.preciseDistance(this.request.target))
                                    > FixedMath.toFixed(remaining)) {
                        this.candidates.clear();
                        if (this.tryExpand(!this.retry)) {
                            this.commitBest();
                            out.copyFrom(this.bestPath);
                            this.retry = true;
                        }
                    } else if (dist <= FixedMath.toFixed(remaining / 2)) {
                        this.retry = false;
                    }
                }
            } else if (this.expandSearch(false, true)) {
                this.commitBest();
                out.copyFrom(this.bestPath);
            }
        } else if (this.request.target.isValid()
                && this.currentPath.isSet()) {
            this.currentPath.advance(this.scorer, this.scratchState);
            final int dist;
            // Reseeds when the current path is more than toFixed(250) from the target, or when an
            // active request jumped too far.
            if (
                    (
                            (dist = this.scorer.preciseDistance(this.request.target))
                                    > FixedMath.toFixed(250))
                            || (this.request.active
                                    && this.request.distanceMoved >= FixedMath
                                            .toFixed(120))) {
                this.candidates.clear();
                // With a previous output, side steps from its edges are tried first, then a
                // backward search at the normal radius with the bearing checked.
                if (this.lastPath.isSet()) {
                    if (this.trySideSteps()) {
                        this.commitBest();
                        out.copyFrom(this.bestPath);
                    } else if (this.tryBackward()) {
                        this.commitBest();
                        out.copyFrom(this.bestPath);
                    }
                } else if (this.tryBackward()) {
                    this.commitBest();
                    out.copyFrom(this.bestPath);
                }
            }
        }
        // Penalty thresholds come from the current path's road classes: the tested threshold
        // covers all collected edges, the blocked threshold only the filled edges.
        int expectedTested = this.scorePath(this.currentPath);
        int expectedBlocked =
                this.scorePathMode(this.currentPath, false);
        if (stuck != null) {
            stuck.value = false;
        }
        if (out.isSet()) {
            // A current path whose key is found in costMap gets halved thresholds, which makes
            // stuck less likely.
            if (this.costMap != null && this.costMap.lookup(
                    this.currentPath.getKey(), true) != -1) {
                expectedTested /= 2;
                expectedBlocked /= 2;
            }
            // Stuck is set when the best path's distance is below the blocked threshold or its
            // remaining length is below the tested one. This is the same test as the over-budget
            // check in adjustCosts, here applied to bestPath.
            if (
                    (FixedMath.fromFixed(this.bestPath.distance) < expectedBlocked)
                            || (this.bestPath
                                    .getRemainingLength() < expectedTested)) {
                if (stuck != null) {
                    stuck.value = true;
                }
                this.stuck = true;
            }
        }
        // lastPath feeds the next call's reuse check, the seeds in trySideSteps and the
        // continuation filter in rebuildCandidates.
        this.lastPath.copyFrom(out);
    }

    /**
     * Stores the new request. heading keeps the previous request's heading and targetHeading takes
     * the new one, so computeHeading can interpolate between them over lastStep.
     */
    private void updateInput(final PlanInput request) {
        if (this.request != null) {
            this.heading.copyFrom(this.request.heading);
            this.request.copyFrom(request);
            this.targetHeading.copyFrom(this.request.heading);
            this.lastStep = this.request.distanceMoved;
        }
        // In fastMode both fields name one object, so computeHeading always takes its
        // equal-heading shortcut and never interpolates.
        if (this.fastMode) {
            this.heading = this.targetHeading;
        }
        // Step length for the walk in expandNode: lastStep plus a fixed offset, divided by
        // toFixed(3), and never below toFixed(5).
        this.stepSize = FixedMath.divide(this.lastStep + 4096, FixedMath.toFixed(3));
        if (this.stepSize < FixedMath.toFixed(5)) {
            this.stepSize = FixedMath.toFixed(5);
        }
    }

    /**
     * Walks each carried-over candidate forward by lastStep. Costs are made relative to the
     * current path's cost, and each candidate becomes the only stack entry for expandNode. The
     * leaves it reaches are appended after the original candidates.
     */
    private void expandBest() {
        final int baseCost = this.currentPath.cost;
        final int nStartCands = this.candidates.size;
        for (int i = 0; i < nStartCands; i++) {
            final Candidate c = this.candidates.get(i);
            c.cost -= baseCost;
            c.edge.copyFrom(c);
            this.openNodes.ensureSize(1);
            this.openNodes.get(0).copyFrom(c);
            this.expandNode(this.lastStep, null, -1, 1);
        }
        // The originals occupy the first nStartCands slots, so dropping them leaves only the
        // walked results; equal entries among those are then collapsed.
        this.dropNodes(nStartCands);
        this.removeDuplicates();
    }

    /**
     * Builds candidates near the previous output. Its edges seed nodes, and their paths are grown
     * into a list sorted by cost. Costs are then normalised with a heading term and either merged
     * with a doubled-radius neighbour search or used directly. Returns false only when the
     * previous output yields no edges.
     */
    private boolean trySideSteps() {
        // The min and max cost bounds start at the current path's offset and widen as nodes are
        // added.
        int maxCost = this.currentPath.getAbsoluteOffset();
        int minCost = this.currentPath.getAbsoluteOffset();
        this.visited.clear();
        this.nodes.clear();
        this.pathBuffer.clear();
        // seed the node list with the edges of the last path
        this.lastPath.writePath(this.pathBuffer);
        for (int i = 0; i < this.pathBuffer.count; i++) {
            final int e = this.pathBuffer.get(i);
            // An edge code holds the segment in e / 2 and the side in its low bit: even is LEFT,
            // odd is RIGHT. A segment is seeded only when tryVisit accepts it.
            if (this.visited.tryVisit(e / 2)) {
                this.nodes.add().setCandidate(this.tileCache.tileCache, e / 2, 0,
                        (e % 2 == 0) ? Side.LEFT : Side.RIGHT, 0, null);
            }
        }
        if (this.nodes.size == 0) {
            return false;
        }
        this.currentPath.advance(this.scorer, this.scratchState);
        final int targetDistance = this.scorer.preciseDistance(this.request.target);
        int ni = 0;
        // Stops when every node has been expanded, 500 nodes exist, or the largest cost reaches
        // twice the target distance.
        while ((ni < this.nodes.size) && (this.nodes.size < 500) && (
                maxCost < FixedMath
                        .multiply(targetDistance, FixedMath.toFixed(2)))) {
            final Candidate c = this.nodes.get(ni);
            this.pathBuffer.clear();
            c.writePath(this.pathBuffer);
            // Every edge reached from this node gets the same cost: the node's cost plus its
            // absolute offset.
            final int dist = c.cost + c.getAbsoluteOffset();
            for (int j = 0; j < this.pathBuffer.count; j++) {
                final int e = this.pathBuffer.get(j);
                // Without ignoreBlocks, an edge is kept only when the cache has a forward index
                // for its segment (even codes) or a backward index (odd codes).
                if (!(this.ignoreBlocks
                        || ((e % 2 == 0) && (this.tileCache
                                .tileCache.forwardIndex(e >> 1) != -1))
                        || ((e % 2 == 1) && (this.tileCache
                                .tileCache.backwardIndex(e >> 1) != -1)))) {
                    continue;
                }
                if (!this.visited.tryVisit(e / 2)) {
                    continue;
                }
                if (dist > maxCost) {
                    maxCost = dist;
                }
                if (dist < minCost) {
                    minCost = dist;
                }
                int k;
                // Finds the first node whose cost is at least dist, which keeps nodes in ascending
                // cost order. With costs 0, 0, 12 and dist 5, k is 2 and the new node goes before
                // 12.
                for (k = 0; k < this.nodes.size; k++) {
                    if (dist <= this.nodes.get(k).cost) {
                        break;
                    }
                }
                if (k == this.nodes.size) {
                    this.nodes.add().setCandidate(this.tileCache.tileCache,
                            (e / 2), 0, (e % 2 == 0) ? Side.LEFT : Side.RIGHT,
                            dist, null);
                    continue;
                }
                this.nodes.insertAt(k).setCandidate(this.tileCache.tileCache,
                        (e / 2), 0, (e % 2 == 0) ? Side.LEFT : Side.RIGHT,
                        dist, null);
            }
            ni++;
        }
        // The distance range over all nodes, seeded from node 0, feeds the spread term below.
        Candidate c = this.nodes.get(0);
        c.advance(this.scorer, this.scratchState);
        int minDistance = this.scorer.preciseDistance(this.request.target);
        int maxDistance = this.scorer.preciseDistance(this.request.target);
        for (int i = 0; i < this.nodes.size; i++) {
            final int headingTerm = Math.abs((0 - this.request.heading.getRadians()));
            c = this.nodes.get(i);
            c.advance(this.scorer, this.scratchState);
            final int nodeDistance = this.scorer.preciseDistance(this.request.target);
            if (nodeDistance > maxDistance) {
                maxDistance = nodeDistance;
            }
            if (nodeDistance < minDistance) {
                minDistance = nodeDistance;
            }
            // Cost becomes the node's position within the cost range plus twice the heading term.
            // With min 10, max 30 and cost 20 that is one half plus the heading part; equal bounds
            // leave only the heading part.
            c.cost = (
                            (minCost == maxCost) ? (FixedMath
                            .multiply(headingTerm, FixedMath.toFixed(2)))
                                    : (FixedMath.divide(
                                            c.cost - minCost,
                                            maxCost - minCost)
                                    + FixedMath.multiply(headingTerm,
                            FixedMath.toFixed(2))
                            ));
        }
        // Doubled radius, bearing ignored. Candidates without an entry take twice their cost plus
        // 2 plus a distance-spread term. The others take the cost of the node on the same segment,
        // or keep their own cost when there is no such node.
        if (this.expandSearch(true, true)) {
            for (int i = 0; i < this.candidates.size; i++) {
                c = this.candidates.get(i);
                // Candidates for which visited reports -1 are scored fresh, with a spread term of
                // 2 × |d − minDistance| / (maxDistance − minDistance) added.
                final int correspIndex = this.visited.getValue(c.position);
                if (correspIndex == -1) {
                    c.advance(this.scorer, this.scratchState);
                    final int candidateDistance =
                            this.scorer.preciseDistance(this.request.target);
                    c.cost = ((minDistance == maxDistance)
                            ? (FixedMath.multiply(c.cost, FixedMath.toFixed(2))
                                    + FixedMath.toFixed(2))
                            : (FixedMath.multiply(c.cost, FixedMath.toFixed(2))
                                    + FixedMath.toFixed(2)
                                    + FixedMath.divide(FixedMath.multiply(
                                            FixedMath.toFixed(2),
                                            Math.abs(candidateDistance - minDistance)),
                                            maxDistance - minDistance)));
                    continue;
                }
                int j;
                // Linear search for the node at the same position.
                for (j = 0; (j < this.nodes.size) && (this.nodes
                        .get(j).position != c.position); j++) {
                }
                if (j == this.nodes.size) {
                    continue;
                }
                final Candidate nodeCand = this.nodes.get(j);
                nodeCand.advance(this.scorer, this.scratchState);
                final int candidateDistance =
                        this.scorer.preciseDistance(this.request.target);
                // Takes the node's normalised cost plus the spread term, measured from the node's
                // own distance.
                c.cost = ((minDistance == maxDistance) ? nodeCand.cost
                        : (nodeCand.cost + FixedMath.divide(FixedMath.multiply(
                                FixedMath.toFixed(2),
                                Math.abs(candidateDistance - minDistance)),
                                maxDistance - minDistance)));
            }
        } else {
            // No neighbour passed, so the sorted nodes become the candidate set.
            this.candidates.clear();
            for (int i = 0; i < this.nodes.size; i++) {
                this.candidates.add().copyFrom(this.nodes.get(i));
            }
        }
        return true;
    }

    /**
     * Selects without the heading filter; this runs after each fresh search.
     */
    private void commitBest() {
        this.rebuildCandidates(false);
    }

    /**
     * Picks currentPath as the lowest raw-cost candidate. It then adjusts a copy of the costs and
     * chooses bestPath between the cheapest candidate that continues lastPath and the cheapest
     * candidate overall.
     */
    private void rebuildCandidates(final boolean checkHeading) {
        this.survivors.clear();
        final int nCohort = this.candidates.size;
        for (int i = 0; i < nCohort; i++) {
            this.survivors.add().copyFrom(this.candidates.get(i));
        }
        // currentPath is picked before adjustCosts runs, so costMap discounts and side penalties
        // never affect it.
        pickLowest(this.candidates, this.currentPath);
        this.adjustCosts();
        this.filtered.clear();
        if (this.lastPath.isSet() && this.request.target.isValid()) {
            final int nSurvivors = this.survivors.size;
            for (int ii = 0; ii < nSurvivors; ii++) {
                final Candidate c = this.survivors.get(ii);
                // Only candidates whose edge equals the previous output count as continuations.
                if (!c.edge.equals(this.lastPath)) {
                    continue;
                }
                c.advance(this.scorer, this.scratchState);
                final int currentDistance =
                        this.scorer.preciseDistance(this.request.target);
                final int remaining = PathPlanner
                        .estimateCost(c, this.request);
                // Continuations whose scaled distance to the target reaches the estimateCost
                // tolerance are dropped.
                if (FixedMath
                        .multiply(
                                currentDistance, 10240) >= FixedMath
                        .toFixed(remaining)) {
                    continue;
                }
                // With checkHeading, continuations whose bearing differs from the request heading
                // beyond the same bound that expandSearch uses are dropped.
                if (checkHeading) {
                    final int candidateHeading =
                            c.advanceIfSide(this.scorer, this.scratchState);
                    final int locatedHeading = Heading
                            .normalize((candidateHeading - this.request.heading.degrees));
                    final int diff =
                            FixedMath.divide(FixedMath.multiply(
                                    FixedMath.toFixed(locatedHeading),
                                    71489), FixedMath
                                    .toFixed(1000));
                    if (Math.abs(diff) >= 6434) {
                        continue;
                    }
                }
                this.filtered.add().copyFrom(c);
            }
        }
        pickLowest(this.filtered, this.bestSet);
        pickLowest(this.survivors, this.altSet);
        if (!this.bestSet.isSet()) {
            this.bestPath.copyFrom(this.altSet);
            return;
        }
        if (!this.altSet.isSet()) {
            this.bestPath.copyFrom(this.bestSet);
            return;
        }
        // bestSet wins while its cost minus toFixed(50) is at most altSet's cost, so a
        // continuation may cost up to toFixed(50) more than the overall best and still be chosen.
        if (this.bestSet.cost - FixedMath.toFixed(50) <= this.altSet.cost) {
            this.bestPath.copyFrom(this.bestSet);
            return;
        }
        this.bestPath.copyFrom(this.altSet);
    }

    /**
     * Copies the lowest-cost entry into dest, taking the first one on ties. An empty list clears
     * dest, so isSet checks see no choice.
     */
    private static void pickLowest(final CandidateList from,
            final Candidate dest) {
        final int n = from.size;
        if (n == 0) {
            dest.clear();
            return;
        }
        Candidate min = from.get(0);
        for (int i = 1; i < n; i++) {
            final Candidate probe = from.get(i);
            if (probe.cost < min.cost) {
                min = probe;
            }
        }
        dest.copyFrom(min);
    }

    /**
     * Collapses equal candidates to the cheapest of each group (the earliest on ties) and compacts
     * the list; the order of survivors is not preserved. For example, A at 5, B at 3, A at 2
     * becomes A at 2, B at 3.
     */
    private void removeDuplicates() {
        final int nQueue;
        if ((nQueue = this.candidates.size) <= 1) {
            return;
        }
        // The flag array grows with 10 spare slots and is reused between calls.
        if (nQueue > this.duplicateFlags.length) {
            this.duplicateFlags = new boolean[nQueue + 10];
        }
        for (int i = 0; i < nQueue; i++) {
            this.duplicateFlags[i] = false;
        }
        int toRemove = 0;
        for (int i = 0; i < nQueue; i++) {
            if (this.duplicateFlags[i]) {
                continue;
            }
            final Candidate base = this.candidates.get(i);
            boolean dupFound = false;
            int k = i;
            int minCost = base.cost;
            for (int j = i + 1; j < nQueue; j++) {
                if (this.duplicateFlags[j]) {
                    continue;
                }
                final Candidate probe = this.candidates.get(j);
                if (probe.equals(base)) {
                    dupFound = true;
                    ++toRemove;
                    this.duplicateFlags[j] = true;
                    if (probe.cost < minCost) {
                        minCost = probe.cost;
                        k = j;
                    }
                }
            }
            // When a later duplicate is cheaper, the base is flagged and the cheaper one
            // unflagged; toRemove already counted one of them, so the count still holds.
            if (dupFound && (k != i)) {
                this.duplicateFlags[i] = true;
                this.duplicateFlags[k] = false;
            }
        }
        if (toRemove == 0) {
            return;
        }
        // move kept entries from the tail into flagged slots, then trim the tail
        int i = 0;
        final int nSpan = nQueue - toRemove;
        int nDup = nQueue - 1;
        while (i < nSpan) {
            while (!this.duplicateFlags[i] && (i < nSpan)) {
                i++;
            }
            if (i == nSpan) {
                break;
            }
            while (this.duplicateFlags[nDup]) {
                --nDup;
            }
            if (i > nDup) {
                // Guards the rule that a kept entry exists in the tail for every flagged slot in
                // the front span.
                throw new IllegalStateException("start > end");
            }
            this.candidates.get(i++).copyFrom(this.candidates.get(nDup--));
        }
        while (toRemove != 0) {
            this.candidates.removeLast();
            --toRemove;
        }
    }

    /**
     * Changes survivor costs only. Over budget means the current path's distance or remaining
     * length falls below its road-class thresholds, the same test update uses for stuck.
     */
    private void adjustCosts() {
        final boolean overBudget = !((FixedMath
                .fromFixed(this.currentPath.distance) >= this.scorePathMode(this.currentPath, false))
                && (this.currentPath
                .getRemainingLength() >= this.scorePath(this.currentPath)));
        final int nSurvivors = this.survivors.size;
        for (int i = 0; i < nSurvivors; i++) {
            final Candidate c = this.survivors.get(i);
            // Survivors found in costMap are favoured. Over budget, a positive cost becomes the
            // negative of its reciprocal and zero becomes toFixed(-10000); otherwise they lose
            // toFixed(20).
            if ((this.costMap != null) && (this.costMap
                    .lookup(c.getKey(), true) != -1)) {
                if (overBudget) {
                    if (c.cost == 0) {
                        c.cost = FixedMath.toFixed(-10000);
                    } else {
                        c.cost = 0 - FixedMath.divide(FixedMath.toFixed(1), c.cost);
                    }
                } else {
                    c.cost -= FixedMath.toFixed(20);
                }
            }
            if (this.ignoreBlocks) {
                continue;
            }
            // Without ignoreBlocks, survivors with no side found cost toFixed(50) more.
            if (c.findSide() == -1) {
                c.cost += FixedMath.toFixed(50);
            }
        }
    }

    /**
     * Searches at the normal radius with the bearing checked.
     */
    private boolean tryBackward() {
        return this.tryExpand(false);
    }

    /**
     * The flag selects the doubled radius in expandSearch; the bearing is always checked here.
     */
    private boolean tryExpand(final boolean backward) {
        return this.expandSearch(backward, false);
    }

    /**
     * Appends neighbours around the target, and reversed copies, to candidates, with the absolute
     * bearing difference as cost. Each must be set, have a positive road class, have a side
     * (unless ignoreBlocks), belong to an active request, and lie within the bearing bound (unless
     * ignoreBearing). It never clears candidates, so callers do that first. Returns whether any
     * were added.
     */
    private boolean expandSearch(final boolean fast,
            final boolean ignoreBearing) {
        boolean foundAny = false;
        // The search radius comes from estimateCost on the current path and is doubled when fast.
        int remaining = PathPlanner.estimateCost(this.currentPath,
                this.request);
        if (fast) {
            remaining *= 2;
        }
        this.expansions.clear();
        this.tileCache.tileCache.neighbours(
                this.request.target, remaining, this.request.heading,
                this.expansions);
        final int nNeighbours = this.expansions.size;
        // Each neighbour gets a reversed copy appended, so both forms are tested below.
        for (int i = 0; i < nNeighbours; i++) {
            final EdgeOffset dest = this.expansions.add();
            dest.copyFrom(this.expansions.get(i));
            dest.reverse();
            // A reversed copy takes its absolute offset as its distance.
            dest.setDistanceRaw(dest.getAbsoluteOffset());
        }
        // toTest covers both the originals and the reversed copies.
        final int toTest = this.expansions.size;
        for (int i = 0; i < toTest; i++) {
            final EdgeOffset p = this.expansions.get(i);
            if (!p.isSet() || (p.getRoadClass() <= 0)) {
                continue;
            }
            final int heading = p.advanceIfSide(this.scorer,
                    this.scratchState);
            if (!(this.ignoreBlocks || (p.findSide() != -1))) {
                continue;
            }
            // Inactive requests add no candidates.
            if (!this.request.active) {
                continue;
            }
            final int locatedHeading = Heading.normalize(
                    (heading - this.request.heading.degrees));
            // The heading difference is scaled by a fixed factor and compared with a fixed bound;
            // rebuildCandidates uses the same pair.
            final int diff =
                    FixedMath.divide(FixedMath.multiply(
                            FixedMath.toFixed(locatedHeading),
                            71489), FixedMath
                            .toFixed(1000));
            if (Math.abs(diff) < 6434 || ignoreBearing) {
                foundAny = true;
                this.candidates.add().setFrom(p, null,
                        Math.abs(diff));
            }
        }
        return foundAny;
    }

    /**
     * Removes the first `remaining` entries and keeps the order. Size 5 with remaining 2 copies
     * entries 2..4 into 0..2, then removes the last two.
     */
    private void dropNodes(final int remaining) {
        for (int i = 0, toMove = this.candidates.size - remaining; i < toMove; i++) {
            this.candidates.get(i).copyFrom(this.candidates.get(i + remaining));
        }
        int k = remaining;
        while (k-- > 0) {
            this.candidates.removeLast();
        }
    }

    /**
     * Routes the current path to the target. When the path then points within 90 degrees of the
     * request heading and lies within toFixed(15) of the target, the routed distance is written
     * into the first matching candidate.
     */
    private void refreshCurrent() {
        if (!this.request.target.isValid()) {
            return;
        }
        final int originalDistance = this.currentPath.distance;
        final int routedDistance = this.currentPath
                .computeRouteTo(this.request.target, this.scratchState,
                        this.scorer, this.screenPoint,
                        this.screenSegments, this.box, this.screenBox, this.transform);
        // The distance is swapped to the routed one only to compute the heading and scorer
        // position, then restored, so currentPath itself is unchanged.
        this.currentPath.setDistanceRaw(routedDistance);
        final int expectedHeading = this.currentPath
                .advance(this.scorer, this.scratchState);
        this.currentPath.setDistanceRaw(originalDistance);
        final int locatedHeading =
                Math
                        .abs(Heading
                                .normalize((this.request.heading.degrees
                                        - expectedHeading)));
        if ((locatedHeading >= 90) || (this.scorer
                .preciseDistance(this.request.target) >= FixedMath.toFixed(15))) {
            return;
        }
        int found = 0;
        final int nWorkspace = this.candidates.size;
        for (int i = 0; (i < nWorkspace) && (found == 0); i++) {
            final Candidate cand = this.candidates.get(i);
            if (this.currentPath.equals(cand)) {
                found = 1;
                // The matching candidate is rebuilt from the current path's position and side and
                // keeps its own cost and edge.
                this.candidates.get(i)
                        .setCandidate(this.currentPath.cache,
                                this.currentPath.position, 0,
                                this.currentPath.side, cand.cost,
                                cand.edge);
                this.candidates.get(i)
                        .setDistanceRaw(routedDistance);
            }
        }
    }

    /**
     * Depth-first walk of expected distance along head and its branches. openNodes acts as a stack
     * indexed by depth (stackSize - 1). Leaves under searchLimit are appended to candidates.
     */
    private void expandNode(int expected, final LruCache fromCache,
            final int fromEdge, final int stackSize) {
        final Candidate head = this.openNodes.get(stackSize - 1);
        // Distance and cost are saved here and restored at the end, so each sibling branch starts
        // from the same head state.
        final int prevDistance = head.distance;
        final int prevCost = head.cost;
        int progression = this.stepSize;
        int remaining = head.getAbsoluteOffset();
        // Walks along the head's segment in steps of at most stepSize, never past the segment's
        // remaining offset or the expected distance. stepSize 5 and expected 12 on a long segment
        // give steps of 5, 5 and 2.
        if ((expected > 0) && (remaining > 0)) {
            this.segmentBuffer.clear();
            this.segmentTemp.clear();
            head.fillPath(this.segmentBuffer, this.segmentTemp);
            final int startDistance = FixedMath
                    .fromFixed(head.distance);
            while ((expected > 0) && (remaining > 0)) {
                if (progression > remaining) {
                    progression = remaining;
                }
                if (progression > expected) {
                    progression = expected;
                }
                // The heading for this step is interpolated by the distance already covered, which
                // is lastStep minus expected.
                this.computeHeading(this.lastStep - expected,
                        this.segmentHeading);
                this.applyHeadingDelta(head, progression, this.segmentHeading,
                        this.segmentBuffer, startDistance);
                expected -= progression;
                if (expected < 0) {
                    expected = 0;
                }
                remaining = head.getAbsoluteOffset();
            }
        }
        // Expected distance still left means the segment ended, so the walk continues into the
        // following edges.
        if (expected > 0) {
            // There is one Encoder per depth, created on first use, because this level's edges
            // stay in use while the children recurse.
            if (stackSize - 1 >= this.nodeBuffers.size) {
                this.nodeBuffers.add(new Encoder(5));
            }
            final Encoder cands =
                    (Encoder) this.nodeBuffers.get(stackSize - 1);
            cands.clear();
            head.collectEdges(cands, true);
            final int n;
            // More than one edge is a branch point; a single edge or none ends the walk here.
            if ((n = cands.count) > 1) {
                for (int i = 0; i < n; i++) {
                    final int eb = cands.get(i);
                    final Side side =
                            (eb % 2 == 0) ? Side.LEFT : Side.RIGHT;
                    if (this.tileCache.tileCache.roadClass(
                            eb >> 1) <= 0) {
                        continue;
                    }
                    // Skips going back along the edge just arrived from, which is identified by
                    // the parent's cache and key.
                    final boolean cameFrom = (fromCache == this.tileCache.tileCache)
                            && (fromEdge == eb);
                    if (cameFrom) {
                        continue;
                    }
                    // An edge on the head's own segment starts with no edge link; others inherit
                    // the head's edge. Children also inherit the head's cost.
                    final EdgeOffset childEdge = ((eb / 2) == head.position) ? null
                            : head.edge;
                    // The child slot at depth stackSize is reused by each sibling in turn.
                    this.openNodes.ensureSize(stackSize + 1);
                    this.openNodes.get(stackSize).setCandidate(
                            this.tileCache.tileCache, eb / 2, 0,
                            side, head.cost, childEdge);
                    this.expandNode(expected,
                            head.cache, head.getKey(),
                            stackSize + 1);
                }
            } else {
                // A dead end is kept only when its cost is under searchLimit and it lies within
                // toFixed(120) of the target.
                head.advance(this.scorer, this.scratchState);
                final int targetDistance = this.scorer.preciseDistance(this.request.target);
                if ((head.cost < FixedMath
                        .toFixed(this.searchLimit))
                        && (
                        targetDistance < FixedMath
                                .toFixed(120))) {
                    this.candidates.add().copyFrom(head);
                }
            }
        } else if (head.cost < FixedMath.toFixed(this.searchLimit)) {
            this.candidates.add().copyFrom(head);
        }
        head.cost = prevCost;
        head.setDistanceRaw(prevDistance);
    }

    /**
     * Advances head by progression. It adds to the head's cost the mismatch between the desired
     * heading and the path's turn over that step, weighted by progression.
     */
    private void applyHeadingDelta(final Candidate head, final int progression,
            final Heading heading, final Encoder path, final int consumed) {
        PathPlanner.headingAt(path,
                FixedMath.fromFixed(head.distance)
                        - consumed,
                this.leftHeadings);
        head.addDistance(progression);
        PathPlanner.headingAt(path,
                FixedMath.fromFixed(head.distance)
                        - consumed,
                this.rightHeadings);
        // The path headings before and after the step give the turn; equal headings mean no turn.
        if (this.leftHeadings.degrees == this.rightHeadings.degrees) {
            this.mergedHeadings.setDegrees(0);
        } else {
            this.mergedHeadings.setDegrees(Heading
                    .difference(this.leftHeadings.degrees,
                            this.rightHeadings.degrees));
        }
        // heading is changed in place; expandNode recomputes it before each step.
        heading.subtract(this.mergedHeadings);
        final int headingDelta = FixedMath
                .multiply(heading.getRadians(), progression);
        // Taking the absolute value stops a turn in either direction from lowering the cost.
        head.cost += (headingDelta >= 0) ? headingDelta : -headingDelta;
    }

    /**
     * Odd entries are read as headings and even entries from index 2 as distance bounds. Returns
     * the heading just before the first bound greater than distance, else the last entry. With six
     * entries, a distance below entry 2 gives entry 1, below entry 4 gives entry 3, and otherwise
     * entry 5.
     */
    private static void headingAt(final Encoder source, final int distance,
            final Heading dest) {
        final int nSource = source.count;
        for (int i = 1; i < nSource / 2; i++) {
            if (source.get(i * 2) > distance) {
                dest.setDegrees(source.get(i * 2 - 1));
                return;
            }
        }
        dest.setDegrees(source.get(nSource - 1));
    }

    /**
     * Interpolates linearly from heading toward targetHeading by progression / lastStep, turning
     * the short way. lastStep must be nonzero; from expandBest this holds, since the walk needs
     * expected, which starts at lastStep, to be above zero.
     */
    private void computeHeading(final int progression, final Heading outHead) {
        if (this.heading.degrees == this.targetHeading.degrees) {
            outHead.copyFrom(this.heading);
            return;
        }
        // diff is wrapped into (-180, 180]. Heading 350 and target 10 give diff -20; at half of
        // lastStep the delta is -10, so the result is 350 − (−10).
        int diff = this.heading.degrees
                - this.targetHeading.degrees;
        while (diff <= -180) {
            diff += 360;
        }
        while (diff > 180) {
            diff -= 360;
        }
        final int deltaHeading =
                FixedMath.fromFixed(
                        FixedMath.multiply(
                                FixedMath.toFixed(diff),
                                FixedMath.divide(progression, this.lastStep)));
        outHead.setDegrees(this.heading.degrees
                - deltaHeading);
    }

    /**
     * Scores every collected edge of the path.
     */
    private int scorePath(final EdgeOffset path) {
        return this.scorePathMode(path, true);
    }

    /**
     * Sums road-class penalties over the path's edges (class 1 is 30, falling to 5 for class 5,
     * other classes 0) and scales the total by a fixed divisor; a null path gives -1. Edges of
     * classes 1 and 3 sum to 40 before scaling.
     */
    private int scorePathMode(final EdgeOffset path, final boolean all) {
        if (path == null) {
            return -1;
        }
        // Overwrites the shared pathBuffer.
        final Encoder shapes = this.pathBuffer;
        shapes.clear();
        if (all) {
            path.collectEdges(shapes, true);
        } else {
            path.fillEdges(shapes, true);
        }
        int score = 0;
        for (int i = 0, n = shapes.count; i < n; i++) {
            final int roadClass = this.tileCache.tileCache.roadClass(
                    shapes.get(i) >> 1);
            int pen;
            switch (roadClass) {
                case 1:
                    pen = 30;
                    break;
                case 2:
                    pen = 20;
                    break;
                case 3:
                    pen = 10;
                    break;
                case 4:
                    pen = 7;
                    break;
                case 5:
                    pen = 5;
                    break;
                default:
                    pen = 0;
                    break;
            }
            score += pen;
        }
        return FixedMath
                .fromFixed(FixedMath
                        .divide(FixedMath.toFixed(score), 25736));
    }

    /**
     * Distance tolerance. Base is 10 when forward or unset, else 40. Add 10 per lookahead unit,
     * clamped to 1..4. Add a road-class term, the class clamped to 1..5 and unset counting as 5.
     * Example: forward, road class 2, lookahead 3 gives 10 + 30 + 40 = 80.
     */
    private static int estimateCost(final EdgeOffset p,
            final PlanInput request) {
        // Indexed by road class minus 1: class 1 maps to 50 and class 5 to 10.
        final int[] speedCosts = {50, 40, 30, 20, 10};
        int remaining = p.isSet() ? p.getRoadClass() : 5;
        if (remaining < 1) {
            remaining = 1;
        }
        if (remaining > 5) {
            remaining = 5;
        }
        int depth = request.lookahead;
        if (depth < FixedMath.toFixed(1)) {
            depth = FixedMath.toFixed(1);
        }
        if (depth > FixedMath.toFixed(4)) {
            depth = FixedMath.toFixed(4);
        }
        // An unset path counts as forward and gets the base of 10.
        boolean wall = true;
        if (p.isSet()) {
            wall = p.isForward();
        }
        return (wall ? 10 : 40)
                + FixedMath
                .fromFixed(FixedMath
                        .multiply(depth,
                        FixedMath.toFixed(10))
                )
                + speedCosts[remaining - 1];
    }

    /**
     * Registry whose tileCache field answers segment, neighbour and road-class lookups.
     */
    private CacheRegistry tileCache;
    /**
     * A key lookup other than -1 marks a favoured path; null disables both the discount and the
     * halved stuck thresholds.
     */
    public RouteCursor costMap;
    /**
     * The lowest raw-cost candidate from the last rebuild; the drift and stuck checks use it.
     */
    private Candidate currentPath = new Candidate();
    /**
     * Result of the last rebuild, copied to update's output.
     */
    private Candidate bestPath = new Candidate();
    /**
     * Working set kept between calls; after expandBest its costs are relative to currentPath.
     */
    private CandidateList candidates = new CandidateList();
    /**
     * Copy of candidates whose costs adjustCosts changes.
     */
    private CandidateList survivors = new CandidateList();
    private EdgeOffset lastPath = new EdgeOffset();
    /**
     * In whole units, converted by toFixed wherever it is compared.
     */
    private int searchLimit;
    private PlanInput request = new PlanInput();
    private boolean fastMode;
    private boolean ignoreBlocks;
    /**
     * Stuck result kept so update's cached path can repeat it.
     */
    private boolean stuck;
    private Heading heading = new Heading();
    private Heading targetHeading = new Heading();
    /**
     * Distance moved in the latest request; expandNode walks this far.
     */
    private int lastStep;
    private int stepSize;
    private boolean retry;
    /**
     * Shared scratch for edge codes, used by trySideSteps and scorePathMode.
     */
    private Encoder pathBuffer = new Encoder(5);
    /**
     * Cost-sorted nodes built by trySideSteps.
     */
    private CandidateList nodes = new CandidateList();
    private VisitSet visited = new VisitSet(200, 500);
    /**
     * Counts update calls.
     */
    public int tick;
    private CandidateList filtered = new CandidateList();
    /**
     * Passed to every advance call; preciseDistance reads it afterwards.
     */
    private GeoPoint scorer = new GeoPoint();
    private Route scratchState = new Route();
    /**
     * Scratch objects used only by computeRouteTo in refreshCurrent.
     */
    private RouteBuilder screenPoint = new RouteBuilder();
    private RouteSegments screenSegments =
            new RouteSegments();
    private GeodesicBoundingBox box =
            new GeodesicBoundingBox();
    private RouteBounds screenBox = new RouteBounds();
    private MapTransform transform = new MapTransform();
    /**
     * Cheapest continuation and cheapest overall candidate, compared in rebuildCandidates.
     */
    private Candidate bestSet = new Candidate();
    private Candidate altSet = new Candidate();
    private boolean[] duplicateFlags = new boolean[100];
    private EdgeList expansions = new EdgeList();
    private Heading segmentHeading = new Heading();
    /**
     * Path shape of the head being walked, read by headingAt.
     */
    private Encoder segmentBuffer = new Encoder(50);
    private Route segmentTemp = new Route();
    /**
     * Stack for expandNode, indexed by depth minus one.
     */
    private CandidateList openNodes = new CandidateList();
    /**
     * One edge list per recursion depth.
     */
    private ObjectList nodeBuffers = new ObjectList();
    /**
     * Scratch headings for applyHeadingDelta.
     */
    private Heading leftHeadings = new Heading();
    private Heading rightHeadings = new Heading();
    private Heading mergedHeadings = new Heading();
}
